/*
 * Declares the Room database at schema version 2, holding workout and settings rows, reached
 * through workouts().
 */
package pl.britezo.aitrainer.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [StoredWorkout::class, StoredSettings::class], version = 2, exportSchema = false)
abstract class WorkoutDatabase : RoomDatabase() { abstract fun workouts(): WorkoutDao }
