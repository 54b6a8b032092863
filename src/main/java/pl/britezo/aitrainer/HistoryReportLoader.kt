package pl.britezo.aitrainer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.isActive
import kotlin.coroutines.CoroutineContext
import pl.britezo.aitrainer.data.HistoryReport
import pl.britezo.aitrainer.data.HistoryReportRequest

/** Builds the history report; the check holds while the context is active and the view is in the foreground and expanded. */
internal suspend fun loadHistoryReport(
    app: TrainerApplication,
    request: HistoryReportRequest,
    context: CoroutineContext,
    foreground: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
): HistoryReport = app.workouts.report(request) {
    // All three must hold; cancelling the context, leaving the foreground or collapsing the view
    // turns the check false.
    context.isActive && foreground.value && expanded.value
}
