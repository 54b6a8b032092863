/*
 * Holds the journal and store and exposes a factory that builds only TrainerViewModel, giving each
 * new model its own LocalSessionController alongside the shared journal and store.
 */
package pl.britezo.aitrainer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pl.britezo.aitrainer.data.WorkoutStore
import pl.britezo.aitrainer.journal.EventJournal

class AppContainer(
    private val journal: EventJournal,
    private val store: WorkoutStore,
) {
    /**
     * Factory tworzy TrainerViewModel z pełną listą zależności.
     */
    val viewModelFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other ViewModel class throws IllegalArgumentException here before the unchecked
            // cast below.
            require(modelClass == TrainerViewModel::class.java)
            return TrainerViewModel(LocalSessionController(), journal, store) as T
        }
    }
}
