/*
 * Immutable description of one model pack, as ModelPackManager lists it for display.
 */
package pl.britezo.aitrainer.ai

data class ModelPackInfo(
    val id: String,
    val name: String,
    val category: String,
    val isInstalled: Boolean,
    val sizeBytes: Long,
    val expectedSha256: String?,
    val verifiedSha256: Boolean?,
    val license: String,
    val description: String
)
