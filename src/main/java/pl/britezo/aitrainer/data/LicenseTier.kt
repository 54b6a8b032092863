/*
 * Two license tiers, with the free tier first in ordinal order.
 */
package pl.britezo.aitrainer.data

enum class LicenseTier {
    COMMUNITY_FREE,
    PREMIUM_OFFLINE
}
