/*
 * Immutable value holding a license's tier, holder, unlocked features and optional expiry.
 */
package pl.britezo.aitrainer.data

data class LicenseStatus(
    val tier: LicenseTier,
    val licensedTo: String,
    val featuresUnlocked: List<String>,
    val isVerifiedOffline: Boolean,
    val expiresDate: String?
)
