/*
 * A single-method sampler that returns one DeviceDiagnostics snapshot per call.
 */
package pl.britezo.aitrainer.diagnostics

fun interface DiagnosticsSampler {
    fun sample(): DeviceDiagnostics
}
