/*
 * Takes named events from any source with optional string key-value fields.
 */
package pl.britezo.aitrainer.journal

interface EventJournal {
    fun record(
        source: String,
        event: String,
        fields: Map<String, String> = emptyMap(),
    )
}
