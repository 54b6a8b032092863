/*
 * Reloads the camera sources from the CameraX catalog into shared Compose state and journals both
 * the request and its outcome. refreshCameraPicker is the spoken variant, while
 * cameraPickerRefresh does the work and can stay silent. On success available is replaced and the
 * source names are logged. On failure available keeps its previous value and only the exception's
 * class name is logged.
 */
package pl.britezo.aitrainer

import androidx.compose.runtime.MutableState
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.journal.EncryptedEventJournal
import pl.britezo.aitrainer.vision.CameraInput
import pl.britezo.aitrainer.vision.CameraXCatalog

internal suspend fun refreshCameraPicker(
    journal: EncryptedEventJournal,
    catalog: CameraXCatalog,
    audio: CoachAudio,
    available: MutableState<Set<CameraInput>?>,
) {
    // Fixes announce to true, so this entry point always speaks the result.
    cameraPickerRefresh(journal, catalog, audio, available, announce = true)
}

/**
 * Reloads CameraPicker's source list. With announce the result is also spoken: whether
 * Android offers an external camera and what that takes.
 */
internal suspend fun cameraPickerRefresh(
    journal: EncryptedEventJournal,
    catalog: CameraXCatalog,
    audio: CoachAudio,
    available: MutableState<Set<CameraInput>?>,
    announce: Boolean,
) {
    journal.record("camera", "catalog.requested")
    runCatching { catalog.available() }
        .onSuccess { sources ->
            available.value = sources
            // Sources are logged as enum names joined with the default comma-and-space separator.
            journal.record(
                "camera", "catalog.completed",
                mapOf("sources" to sources.joinToString { source -> source.name })
            )
            if (announce) {
                // The spoken text depends only on whether EXTERNAL is among the sources, and the
                // message is sent with interrupt set.
                audio.speak(
                    CoachMessage(
                        if (CameraInput.EXTERNAL in sources)
                            "Android udostępnia kamerę zewnętrzną. Możesz wybrać USB i rozpocząć podgląd."
                        else "Android nie udostępnia obecnie kamery zewnętrznej. Podłącz kamerę przez OTG przed uruchomieniem aplikacji. Po późniejszym podłączeniu może być konieczne wymuszenie zatrzymania aplikacji i ponowne otwarcie. Nie każda kamera USB jest obsługiwana przez system tego telefonu.",
                        AudioCue.READY
                    ), true
                )
            }
        }
        .onFailure { e ->
            journal.record("camera", "catalog.failed", mapOf("type" to e.javaClass.simpleName))
            // A failure is announced with the WARNING cue, while both success texts use READY.
            if (announce) {
                audio.speak(
                    CoachMessage("Nie można odczytać listy kamer. Spróbuj ponownie.", AudioCue.WARNING),
                    true
                )
            }
        }
}
