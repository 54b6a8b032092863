/*
 * Declares an empty internal class with no members or behavior.
 */
package pl.britezo.aitrainer.vision

internal class ExternalSyntheticBackportWithForwarding0 {
}
