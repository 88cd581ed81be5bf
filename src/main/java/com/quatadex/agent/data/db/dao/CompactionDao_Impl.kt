package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.quatadex.agent.data.db.entity.CompactionDraftEntity
import com.quatadex.agent.data.db.entity.CompactionEventEntity
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CompactionDao_Impl(
  __db: RoomDatabase,
) : CompactionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCompactionDraftEntity: EntityInsertAdapter<CompactionDraftEntity>

  private val __insertAdapterOfCompactionEventEntity: EntityInsertAdapter<CompactionEventEntity>
  init {
    this.__db = __db
    // thread_id is the key, so REPLACE keeps one draft per thread.
    this.__insertAdapterOfCompactionDraftEntity = object : EntityInsertAdapter<CompactionDraftEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `compaction_drafts` (`thread_id`,`base_summary_version`,`cutoff_msg_id`,`summary_text`,`created_at`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CompactionDraftEntity) {
        statement.bindLong(1, entity.threadId)
        statement.bindLong(2, entity.baseSummaryVersion)
        statement.bindLong(3, entity.cutoffMsgId)
        statement.bindText(4, entity.summaryText)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__insertAdapterOfCompactionEventEntity = object : EntityInsertAdapter<CompactionEventEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `compaction_events` (`id`,`thread_id`,`cutoff_msg_id`,`created_at`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CompactionEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.threadId)
        statement.bindLong(3, entity.cutoffMsgId)
        statement.bindLong(4, entity.createdAt)
      }
    }
  }

  public override suspend fun upsertDraft(draft: CompactionDraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCompactionDraftEntity.insert(_connection, draft)
  }

  public override suspend fun insertEvent(event: CompactionEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCompactionEventEntity.insertAndReturnId(_connection, event)
  }

  public override suspend fun getDraft(threadId: Long): CompactionDraftEntity? {
    val _sql: String = "SELECT * FROM compaction_drafts WHERE thread_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfBaseSummaryVersion: Int = getColumnIndexOrThrow(_stmt, "base_summary_version")
        val _columnIndexOfCutoffMsgId: Int = getColumnIndexOrThrow(_stmt, "cutoff_msg_id")
        val _columnIndexOfSummaryText: Int = getColumnIndexOrThrow(_stmt, "summary_text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: CompactionDraftEntity?
        if (_stmt.step()) {
          _result = CompactionDraftEntity(
            threadId = _stmt.getLong(_columnIndexOfThreadId),
            baseSummaryVersion = _stmt.getLong(_columnIndexOfBaseSummaryVersion),
            cutoffMsgId = _stmt.getLong(_columnIndexOfCutoffMsgId),
            summaryText = _stmt.getText(_columnIndexOfSummaryText),
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listEvents(threadId: Long): List<CompactionEventEntity> {
    val _sql: String = "SELECT * FROM compaction_events WHERE thread_id = ? ORDER BY created_at DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        __readEvents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeEvents(threadId: Long): Flow<List<CompactionEventEntity>> {
    val _sql: String = "SELECT * FROM compaction_events WHERE thread_id = ? ORDER BY created_at DESC, id DESC"
    return createFlow(__db, false, arrayOf("compaction_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        __readEvents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteDraft(threadId: Long): Int {
    val _sql: String = "DELETE FROM compaction_drafts WHERE thread_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, threadId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps every remaining row of a `SELECT * FROM compaction_events` statement, in order.
   */
  private fun __readEvents(_stmt: SQLiteStatement): MutableList<CompactionEventEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
    val _columnIndexOfCutoffMsgId: Int = getColumnIndexOrThrow(_stmt, "cutoff_msg_id")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _result: MutableList<CompactionEventEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(CompactionEventEntity(
        id = _stmt.getLong(_columnIndexOfId),
        threadId = _stmt.getLong(_columnIndexOfThreadId),
        cutoffMsgId = _stmt.getLong(_columnIndexOfCutoffMsgId),
        createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
      ))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
