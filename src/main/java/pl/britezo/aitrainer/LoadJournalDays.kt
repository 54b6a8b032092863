package pl.britezo.aitrainer

import java.time.LocalDate
import pl.britezo.aitrainer.journal.EncryptedEventJournal
import pl.britezo.aitrainer.journal.JournalDay

/**
 * Throws NoSuchElementException when next is empty; only its last element is used, with a count of
 * 31.
 */
internal fun loadJournalDays(
    journal: EncryptedEventJournal,
    next: List<LocalDate>,
): List<JournalDay> = journal.days(last = next.last(), count = 31)
