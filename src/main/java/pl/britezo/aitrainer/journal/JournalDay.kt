package pl.britezo.aitrainer.journal

import java.time.LocalDate

/**
 * One day of the journal: encryptedBytes counts the day file and its fatal records; incomplete
 * means a record of that day may be missing.
 */
data class JournalDay(val day: LocalDate, val encryptedBytes: Long, val incomplete: Boolean)
