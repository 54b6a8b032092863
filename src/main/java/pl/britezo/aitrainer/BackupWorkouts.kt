/*
 * Opens the URI in truncating write mode and returns the Int that workouts backup reports.
 */
package pl.britezo.aitrainer

import android.net.Uri

internal suspend fun writeBackup(
    app: TrainerApplication,
    uri: Uri,
    chars: CharArray
): Int = app.contentResolver.openOutputStream(uri, "wt")!!.use { app.workouts.backup(it, chars) }
