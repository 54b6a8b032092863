package pl.britezo.aitrainer

import java.time.LocalDate
import pl.britezo.aitrainer.journal.EncryptedEventJournal
import pl.britezo.aitrainer.journal.JournalDay

/**
 * Throws NoSuchElementException when next is empty; only its last element is used, with a count of
 * 31. A null cursor stands for the newest page.
 */
internal fun loadJournalDays(
    journal: EncryptedEventJournal,
    next: List<LocalDate?>,
): List<JournalDay> = journal.days(before = next.last(), limit = 31)
