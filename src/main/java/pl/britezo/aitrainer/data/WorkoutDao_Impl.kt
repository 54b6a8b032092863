/*
 * Implements WorkoutDao over a RoomDatabase by running each statement inside performBlocking,
 * which hands the block a connection. Reads pass read-only true and transaction false, and writes
 * pass the reverse. Workout sessions live in workout_sessions, keyed by a sequence number and a
 * unique sessionId, and settings live in trainer_settings, keyed by id. Inserts go through two
 * adapter objects built once in init, while every other method prepares, binds, steps and closes
 * its own statement. Ordering and paging rest on sequence: recent returns the newest 100 rows, and
 * page continues below a given sequence.
 */
package pl.britezo.aitrainer.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class WorkoutDao_Impl(
  __db: RoomDatabase,
) : WorkoutDao {
  /**
   * Database that every method passes to performBlocking, which supplies the connection and any
   * transaction.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each insert call, so the SQL text and binding are not rebuilt
   * per row.
   */
  private val __insertAdapterOfStoredWorkout: EntityInsertAdapter<StoredWorkout>

  /**
   * Built once in init and reused by each settings write.
   */
  private val __insertAdapterOfStoredSettings: EntityInsertAdapter<StoredSettings>
  init {
    this.__db = __db
    this.__insertAdapterOfStoredWorkout = object : EntityInsertAdapter<StoredWorkout>() {
      // nullif turns a sequence of 0 into NULL, so SQLite assigns the next AUTOINCREMENT value.
      // Any other value is stored as given. A sequence or sessionId that already exists makes the
      // insert abort with an error. Example: sequence 0 becomes the next free number, and sequence
      // 7 is stored as 7 if no row holds it.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `workout_sessions` (`sequence`,`sessionId`,`payload`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoredWorkout) {
        // Positions 1 to 3 must match the placeholder order in createQuery.
        statement.bindLong(1, entity.sequence)
        statement.bindText(2, entity.sessionId)
        statement.bindBlob(3, entity.payload)
      }
    }
    this.__insertAdapterOfStoredSettings = object : EntityInsertAdapter<StoredSettings>() {
      // OR REPLACE makes a second write with the same id overwrite the first, so repeated saves
      // keep one row per id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trainer_settings` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoredSettings) {
        statement.bindText(1, entity.id)
        statement.bindBlob(2, entity.payload)
      }
    }
  }

  public override fun insert(row: StoredWorkout) {
    // Runs as a write transaction, so a failed insert leaves no partial change and reaches the
    // caller as an exception.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfStoredWorkout.insert(_connection, row)
    }
  }

  /**
   * Stores the row under whatever id it carries, but settings() reads back only the row whose id
   * is profile-plan.
   */
  public override fun settings(row: StoredSettings) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfStoredSettings.insert(_connection, row)
    }
  }

  // Runs the interface's default implementation inside a write transaction.
  public override fun put(id: String, payload: ByteArray) {
    performBlocking(__db, false, true) { _ ->
      super@WorkoutDao_Impl.put(id, payload)
    }
  }

  public override fun settings(): StoredSettings? {
    // The id is fixed in the SQL, so this reads only the profile-plan row and returns null when it
    // has not been stored.
    val _sql: String = "SELECT * FROM trainer_settings WHERE id='profile-plan'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name in the SELECT * result, so column order does not matter; a
        // missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: StoredSettings?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: ByteArray
          _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
          _result = StoredSettings(_tmpId,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter throws.
        _stmt.close()
      }
    }
  }

  public override fun recent(): List<StoredWorkout> {
    // Newest first, capped at 100 rows. Example: with consecutive sequences 1 to 250, this returns
    // 250 down to 151.
    val _sql: String = "SELECT * FROM workout_sessions ORDER BY sequence DESC LIMIT 100"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<StoredWorkout> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoredWorkout
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPayload: ByteArray
          _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
          _item = StoredWorkout(_tmpSequence,_tmpSessionId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun page(before: Long, limit: Int): List<StoredWorkout> {
    // Keyset paging: pass the smallest sequence from the previous result as before. Example: after
    // recent returned 250 to 151, page(151, 50) returns 150 down to 101. A limit of 0 returns an
    // empty list, and SQLite treats a negative limit as no limit.
    val _sql: String = "SELECT * FROM workout_sessions WHERE sequence<? ORDER BY sequence DESC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, before)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<StoredWorkout> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoredWorkout
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPayload: ByteArray
          _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
          _item = StoredWorkout(_tmpSequence,_tmpSessionId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun all(): List<StoredWorkout> {
    // There is no ORDER BY, so callers must not rely on the order of the rows.
    val _sql: String = "SELECT * FROM workout_sessions"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<StoredWorkout> = mutableListOf()
        while (_stmt.step()) {
          val _item: StoredWorkout
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPayload: ByteArray
          _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
          _item = StoredWorkout(_tmpSequence,_tmpSessionId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun find(id: String): StoredWorkout? {
    // The unique index on sessionId means at most one row can match.
    val _sql: String = "SELECT * FROM workout_sessions WHERE sessionId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: StoredWorkout?
        if (_stmt.step()) {
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPayload: ByteArray
          _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
          _result = StoredWorkout(_tmpSequence,_tmpSessionId,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun update(id: String, payload: ByteArray) {
    // An unknown id changes no row and raises no error, because the count of changed rows is never
    // read here.
    val _sql: String = "UPDATE workout_sessions SET payload=? WHERE sessionId=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindBlob(_argIndex, payload)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(id: String): Int {
    val _sql: String = "DELETE FROM workout_sessions WHERE sessionId=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // Counts the rows this DELETE removed on the same connection, so 0 means no session had
        // this id.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll(): Int {
    val _sql: String = "DELETE FROM workout_sessions"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // Returns how many rows were removed. AUTOINCREMENT keeps its counter, so later inserts
        // continue above the highest sequence used before.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun reorder(id: String, order: Long) {
    // Writes the primary key directly. A value another row already holds fails with a constraint
    // error. Otherwise the new value moves the session within recent and page.
    val _sql: String = "UPDATE workout_sessions SET sequence=? WHERE sessionId=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, order)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to Long, String or ByteArray.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
