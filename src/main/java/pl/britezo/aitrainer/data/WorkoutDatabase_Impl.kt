/*
 * Provides the Room database behind WorkoutDatabase. Its open delegate carries version 2 and the
 * schema identity hashes. It creates both tables on a new file, drops them on request, and
 * compares live tables with the expected layout during validation. The invalidation tracker
 * watches both tables, so Room can report writes to them. workouts() hands out one DAO instance,
 * built lazily and shared by all callers.
 */
package pl.britezo.aitrainer.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class WorkoutDatabase_Impl : WorkoutDatabase() {
  /**
   * Built on the first workouts() call and reused afterwards. Kotlin's default lazy mode is
   * synchronized, so concurrent first calls receive the same instance.
   */
  private val _workoutDao: Lazy<WorkoutDao> = lazy {
    WorkoutDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "8528c37f389796d6e8f773206560fb7a", "520fe4a2ef399b412503779e2f966d6e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT stops sequence values from being reused after deletes. The unique index on
        // the next line keeps each sessionId on one row, which find, update and delete rely on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workout_sessions` (`sequence` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `payload` BLOB NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_workout_sessions_sessionId` ON `workout_sessions` (`sessionId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trainer_settings` (`id` TEXT NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`id`))")
        // Stores the schema identity hash in room_master_table so later opens can compare it with
        // this delegate's hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8528c37f389796d6e8f773206560fb7a')")
      }

      // Removes only the two data tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `workout_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `trainer_settings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Attaches the invalidation tracker to the connection on every open, before any DAO writes
        // run.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsWorkoutSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments: name, type, not-null, primary key position (1 for sequence, 0 for a column
        // outside the key), default value and origin.
        _columnsWorkoutSessions.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("payload", TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkoutSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkoutSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkoutSessions.add(TableInfo.Index("index_workout_sessions_sessionId", true, listOf("sessionId"), listOf("ASC")))
        val _infoWorkoutSessions: TableInfo = TableInfo("workout_sessions", _columnsWorkoutSessions, _foreignKeysWorkoutSessions, _indicesWorkoutSessions)
        // Reads the table as it exists in the file. Any difference in columns, indices or foreign
        // keys fails validation, and both descriptions go into the message.
        val _existingWorkoutSessions: TableInfo = read(connection, "workout_sessions")
        // Validation returns on the first table that differs, so trainer_settings is checked only
        // after workout_sessions matches.
        if (!_infoWorkoutSessions.equals(_existingWorkoutSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workout_sessions(pl.britezo.aitrainer.data.StoredWorkout).
              | Expected:
              |${_infoWorkoutSessions}
              | Found:
              |${_existingWorkoutSessions}
              """.trimMargin())
        }
        val _columnsTrainerSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrainerSettings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainerSettings.put("payload", TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrainerSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrainerSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrainerSettings: TableInfo = TableInfo("trainer_settings", _columnsTrainerSettings, _foreignKeysTrainerSettings, _indicesTrainerSettings)
        val _existingTrainerSettings: TableInfo = read(connection, "trainer_settings")
        if (!_infoTrainerSettings.equals(_existingTrainerSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trainer_settings(pl.britezo.aitrainer.data.StoredSettings).
              | Expected:
              |${_infoTrainerSettings}
              | Found:
              |${_existingTrainerSettings}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both tables are observed; there are no shadow tables or views to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "workout_sessions", "trainer_settings")
  }

  public override fun clearAllTables() {
    // false means no foreign-key handling is needed while rows are deleted from both tables.
    super.performClear(false, "workout_sessions", "trainer_settings")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the DAO with its converter list, which is empty.
    _typeConvertersMap.put(WorkoutDao::class, WorkoutDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // No auto-migration specs are declared.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // No auto-migrations are declared, so the list is always empty.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun workouts(): WorkoutDao {
    // Reading value builds the DAO on the first call only.
    return _workoutDao.value
  }
}
