package pl.britezo.aitrainer

import androidx.compose.runtime.MutableState
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.journal.EncryptedEventJournal
import pl.britezo.aitrainer.vision.CameraInput
import pl.britezo.aitrainer.vision.CameraXCatalog

internal suspend fun refreshCameraPicker(
    journal: EncryptedEventJournal,
    catalog: CameraXCatalog,
    audio: CoachAudio,
    available: MutableState<Set<CameraInput>>,
) {
    // Fixes enforcePolicy to true, so callers of this entry point cannot skip the policy step.
    cameraPickerRefresh(journal, catalog, audio, available, enforcePolicy = true)
}
