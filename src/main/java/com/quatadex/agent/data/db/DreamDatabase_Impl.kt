package com.quatadex.agent.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.FtsTableInfo.Companion.read as ftsTableInfoRead
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read as tableInfoRead
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.AttachmentDao_Impl
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientDao_Impl
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.ClientFactDao_Impl
import com.quatadex.agent.data.db.dao.CompactionDao
import com.quatadex.agent.data.db.dao.CompactionDao_Impl
import com.quatadex.agent.data.db.dao.DbMetaDao
import com.quatadex.agent.data.db.dao.DbMetaDao_Impl
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.dao.FactConflictDao_Impl
import com.quatadex.agent.data.db.dao.ILinkStateDao
import com.quatadex.agent.data.db.dao.ILinkStateDao_Impl
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.dao.InboxDao_Impl
import com.quatadex.agent.data.db.dao.KbDao
import com.quatadex.agent.data.db.dao.KbDao_Impl
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MemoryDao_Impl
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.MessageDao_Impl
import com.quatadex.agent.data.db.dao.MessageFtsDao
import com.quatadex.agent.data.db.dao.MessageFtsDao_Impl
import com.quatadex.agent.data.db.dao.QuoteDao
import com.quatadex.agent.data.db.dao.QuoteDao_Impl
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.dao.ThreadDao_Impl
import com.quatadex.agent.data.db.dao.UsageDailyDao
import com.quatadex.agent.data.db.dao.UsageDailyDao_Impl

import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class DreamDatabase_Impl : DreamDatabase() {
  private val _dbMetaDao: Lazy<DbMetaDao> = lazy {
    DbMetaDao_Impl(this)
  }

  private val _clientDao: Lazy<ClientDao> = lazy {
    ClientDao_Impl(this)
  }

  private val _threadDao: Lazy<ThreadDao> = lazy {
    ThreadDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _attachmentDao: Lazy<AttachmentDao> = lazy {
    AttachmentDao_Impl(this)
  }

  private val _compactionDao: Lazy<CompactionDao> = lazy {
    CompactionDao_Impl(this)
  }

  private val _clientFactDao: Lazy<ClientFactDao> = lazy {
    ClientFactDao_Impl(this)
  }

  private val _factConflictDao: Lazy<FactConflictDao> = lazy {
    FactConflictDao_Impl(this)
  }

  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  private val _inboxDao: Lazy<InboxDao> = lazy {
    InboxDao_Impl(this)
  }

  private val _iLinkStateDao: Lazy<ILinkStateDao> = lazy {
    ILinkStateDao_Impl(this)
  }

  private val _usageDailyDao: Lazy<UsageDailyDao> = lazy {
    UsageDailyDao_Impl(this)
  }

  private val _quoteDao: Lazy<QuoteDao> = lazy {
    QuoteDao_Impl(this)
  }

  private val _kbDao: Lazy<KbDao> = lazy {
    KbDao_Impl(this)
  }

  private val _messageFtsDao: Lazy<MessageFtsDao> = lazy {
    MessageFtsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "1f539b3275e13ff8e1989ef13a545149", "c82523a27908863ac6554f248839ecae") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clients` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `community` TEXT NOT NULL, `phone` TEXT NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clients_status_updated_at` ON `clients` (`status`, `updated_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `threads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `client_id` INTEGER, `context_start_msg_id` INTEGER NOT NULL, `rolling_summary` TEXT NOT NULL, `summary_version` INTEGER NOT NULL, `last_extracted_msg_id` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_threads_client_id` ON `threads` (`client_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `thread_id` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `status` TEXT NOT NULL, `tool_calls_json` TEXT, `tool_call_id` TEXT, `token_estimate` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_thread_id_id` ON `messages` (`thread_id`, `id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_id` INTEGER NOT NULL, `path` TEXT NOT NULL, `mime` TEXT NOT NULL, `sha256` TEXT NOT NULL, `vision_caption` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_message_id` ON `attachments` (`message_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `compaction_drafts` (`thread_id` INTEGER NOT NULL, `base_summary_version` INTEGER NOT NULL, `cutoff_msg_id` INTEGER NOT NULL, `summary_text` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`thread_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `compaction_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `thread_id` INTEGER NOT NULL, `cutoff_msg_id` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_compaction_events_thread_id_cutoff_msg_id` ON `compaction_events` (`thread_id`, `cutoff_msg_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `client_facts` (`client_id` INTEGER NOT NULL, `fact_key` TEXT NOT NULL, `value_text` TEXT NOT NULL, `value_decimal` TEXT, `unit` TEXT, `confidence` TEXT NOT NULL, `source_ref` TEXT, `version` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`client_id`, `fact_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fact_conflicts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `client_id` INTEGER NOT NULL, `fact_key` TEXT NOT NULL, `proposed_value` TEXT NOT NULL, `confidence` TEXT NOT NULL, `source_ref` TEXT, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fact_conflicts_client_id_status` ON `fact_conflicts` (`client_id`, `status`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER NOT NULL, `scope` TEXT NOT NULL, `client_id` INTEGER, `level` INTEGER NOT NULL, `kind` TEXT NOT NULL, `content` TEXT NOT NULL, `confidence` TEXT NOT NULL, `status` TEXT NOT NULL, `superseded_by` INTEGER, `pinned` INTEGER NOT NULL, `valid_until` INTEGER, `source_ref` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_items_scope_client_id_status` ON `memory_items` (`scope`, `client_id`, `status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_items_kind_status` ON `memory_items` (`kind`, `status`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_ops` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `batch_id` TEXT NOT NULL, `actor` TEXT NOT NULL, `action` TEXT NOT NULL, `target_table` TEXT NOT NULL, `target_id` TEXT NOT NULL, `before_json` TEXT, `after_json` TEXT, `reason` TEXT NOT NULL, `undone_at` INTEGER, `created_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_ops_batch_id` ON `memory_ops` (`batch_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_ops_created_at` ON `memory_ops` (`created_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inbox_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `external_id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `client_id` INTEGER, `attribution` TEXT NOT NULL, `suggested_client_id` INTEGER, `msg_type` TEXT NOT NULL, `raw_text` TEXT, `media_path` TEXT, `media_sha256` TEXT, `media_meta_json` TEXT, `media_status` TEXT NOT NULL, `extract_status` TEXT NOT NULL, `extracted_text` TEXT, `stage` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `next_attempt_at` INTEGER NOT NULL, `last_error_class` TEXT, `source_time` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_inbox_items_source_external_id` ON `inbox_items` (`source`, `external_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_items_stage_next_attempt_at` ON `inbox_items` (`stage`, `next_attempt_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_items_session_id` ON `inbox_items` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inbox_items_client_id` ON `inbox_items` (`client_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ilink_state` (`id` INTEGER NOT NULL, `get_updates_buf` TEXT NOT NULL, `session_state` TEXT NOT NULL, `last_poll_ok_at` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usage_daily` (`date` TEXT NOT NULL, `kind` TEXT NOT NULL, `count` INTEGER NOT NULL, `tokens` INTEGER NOT NULL, PRIMARY KEY(`date`, `kind`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quotes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `client_id` INTEGER NOT NULL, `items_json` TEXT NOT NULL, `formula_version` TEXT NOT NULL, `total_decimal` TEXT NOT NULL, `sent_to_client` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quotes_client_id_created_at` ON `quotes` (`client_id`, `created_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kb_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `relative_path` TEXT NOT NULL, `category` TEXT NOT NULL, `client_id` INTEGER, `title` TEXT NOT NULL, `sha256` TEXT NOT NULL, `updated_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_kb_files_relative_path` ON `kb_files` (`relative_path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_kb_files_client_id` ON `kb_files` (`client_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kb_chunks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `ord` INTEGER NOT NULL, `text` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_kb_chunks_file_id_ord` ON `kb_chunks` (`file_id`, `ord`)")
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `messages_fts` USING FTS4(`tokens` TEXT NOT NULL)")
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `kb_fts` USING FTS4(`tokens` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `db_meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1f539b3275e13ff8e1989ef13a545149')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `clients`")
        connection.execSQL("DROP TABLE IF EXISTS `threads`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `attachments`")
        connection.execSQL("DROP TABLE IF EXISTS `compaction_drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `compaction_events`")
        connection.execSQL("DROP TABLE IF EXISTS `client_facts`")
        connection.execSQL("DROP TABLE IF EXISTS `fact_conflicts`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_items`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_ops`")
        connection.execSQL("DROP TABLE IF EXISTS `inbox_items`")
        connection.execSQL("DROP TABLE IF EXISTS `ilink_state`")
        connection.execSQL("DROP TABLE IF EXISTS `usage_daily`")
        connection.execSQL("DROP TABLE IF EXISTS `quotes`")
        connection.execSQL("DROP TABLE IF EXISTS `kb_files`")
        connection.execSQL("DROP TABLE IF EXISTS `kb_chunks`")
        connection.execSQL("DROP TABLE IF EXISTS `messages_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `kb_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `db_meta`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsClients: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClients.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("community", TableInfo.Column("community", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClients: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesClients.add(TableInfo.Index("index_clients_status_updated_at", false, listOf("status", "updated_at"), listOf("ASC", "ASC")))
        val _infoClients: TableInfo = TableInfo("clients", _columnsClients, _foreignKeysClients, _indicesClients)
        val _existingClients: TableInfo = tableInfoRead(connection, "clients")
        if (!_infoClients.equals(_existingClients)) {
          return RoomOpenDelegate.ValidationResult(false, "clients(com.quatadex.agent.data.db.entity.ClientEntity).\n"
                  + " Expected:\n" + _infoClients + "\n"
                  + " Found:\n" + _existingClients)
        }
        val _columnsThreads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsThreads.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("client_id", TableInfo.Column("client_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("context_start_msg_id", TableInfo.Column("context_start_msg_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("rolling_summary", TableInfo.Column("rolling_summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("summary_version", TableInfo.Column("summary_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("last_extracted_msg_id", TableInfo.Column("last_extracted_msg_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysThreads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesThreads: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesThreads.add(TableInfo.Index("index_threads_client_id", true, listOf("client_id"), listOf("ASC")))
        val _infoThreads: TableInfo = TableInfo("threads", _columnsThreads, _foreignKeysThreads, _indicesThreads)
        val _existingThreads: TableInfo = tableInfoRead(connection, "threads")
        if (!_infoThreads.equals(_existingThreads)) {
          return RoomOpenDelegate.ValidationResult(false, "threads(com.quatadex.agent.data.db.entity.ThreadEntity).\n"
                  + " Expected:\n" + _infoThreads + "\n"
                  + " Found:\n" + _existingThreads)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("thread_id", TableInfo.Column("thread_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("tool_calls_json", TableInfo.Column("tool_calls_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("tool_call_id", TableInfo.Column("tool_call_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("token_estimate", TableInfo.Column("token_estimate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_thread_id_id", false, listOf("thread_id", "id"), listOf("ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = tableInfoRead(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, "messages(com.quatadex.agent.data.db.entity.MessageEntity).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages)
        }
        val _columnsAttachments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAttachments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("message_id", TableInfo.Column("message_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("vision_caption", TableInfo.Column("vision_caption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAttachments.add(TableInfo.Index("index_attachments_message_id", false, listOf("message_id"), listOf("ASC")))
        val _infoAttachments: TableInfo = TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments)
        val _existingAttachments: TableInfo = tableInfoRead(connection, "attachments")
        if (!_infoAttachments.equals(_existingAttachments)) {
          return RoomOpenDelegate.ValidationResult(false, "attachments(com.quatadex.agent.data.db.entity.AttachmentEntity).\n"
                  + " Expected:\n" + _infoAttachments + "\n"
                  + " Found:\n" + _existingAttachments)
        }
        val _columnsCompactionDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompactionDrafts.put("thread_id", TableInfo.Column("thread_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompactionDrafts.put("base_summary_version", TableInfo.Column("base_summary_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompactionDrafts.put("cutoff_msg_id", TableInfo.Column("cutoff_msg_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompactionDrafts.put("summary_text", TableInfo.Column("summary_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompactionDrafts.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCompactionDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompactionDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCompactionDrafts: TableInfo = TableInfo("compaction_drafts", _columnsCompactionDrafts, _foreignKeysCompactionDrafts, _indicesCompactionDrafts)
        val _existingCompactionDrafts: TableInfo = tableInfoRead(connection, "compaction_drafts")
        if (!_infoCompactionDrafts.equals(_existingCompactionDrafts)) {
          return RoomOpenDelegate.ValidationResult(false, "compaction_drafts(com.quatadex.agent.data.db.entity.CompactionDraftEntity).\n"
                  + " Expected:\n" + _infoCompactionDrafts + "\n"
                  + " Found:\n" + _existingCompactionDrafts)
        }
        val _columnsCompactionEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompactionEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompactionEvents.put("thread_id", TableInfo.Column("thread_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompactionEvents.put("cutoff_msg_id", TableInfo.Column("cutoff_msg_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompactionEvents.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCompactionEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompactionEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCompactionEvents.add(TableInfo.Index("index_compaction_events_thread_id_cutoff_msg_id", false, listOf("thread_id", "cutoff_msg_id"), listOf("ASC", "ASC")))
        val _infoCompactionEvents: TableInfo = TableInfo("compaction_events", _columnsCompactionEvents, _foreignKeysCompactionEvents, _indicesCompactionEvents)
        val _existingCompactionEvents: TableInfo = tableInfoRead(connection, "compaction_events")
        if (!_infoCompactionEvents.equals(_existingCompactionEvents)) {
          return RoomOpenDelegate.ValidationResult(false, "compaction_events(com.quatadex.agent.data.db.entity.CompactionEventEntity).\n"
                  + " Expected:\n" + _infoCompactionEvents + "\n"
                  + " Found:\n" + _existingCompactionEvents)
        }
        val _columnsClientFacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClientFacts.put("client_id", TableInfo.Column("client_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("fact_key", TableInfo.Column("fact_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("value_text", TableInfo.Column("value_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("value_decimal", TableInfo.Column("value_decimal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("unit", TableInfo.Column("unit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("confidence", TableInfo.Column("confidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("source_ref", TableInfo.Column("source_ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientFacts.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClientFacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClientFacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClientFacts: TableInfo = TableInfo("client_facts", _columnsClientFacts, _foreignKeysClientFacts, _indicesClientFacts)
        val _existingClientFacts: TableInfo = tableInfoRead(connection, "client_facts")
        if (!_infoClientFacts.equals(_existingClientFacts)) {
          return RoomOpenDelegate.ValidationResult(false, "client_facts(com.quatadex.agent.data.db.entity.ClientFactEntity).\n"
                  + " Expected:\n" + _infoClientFacts + "\n"
                  + " Found:\n" + _existingClientFacts)
        }
        val _columnsFactConflicts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFactConflicts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactConflicts.put("client_id", TableInfo.Column("client_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactConflicts.put("fact_key", TableInfo.Column("fact_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactConflicts.put("proposed_value", TableInfo.Column("proposed_value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactConflicts.put("confidence", TableInfo.Column("confidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactConflicts.put("source_ref", TableInfo.Column("source_ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactConflicts.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactConflicts.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFactConflicts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFactConflicts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFactConflicts.add(TableInfo.Index("index_fact_conflicts_client_id_status", false, listOf("client_id", "status"), listOf("ASC", "ASC")))
        val _infoFactConflicts: TableInfo = TableInfo("fact_conflicts", _columnsFactConflicts, _foreignKeysFactConflicts, _indicesFactConflicts)
        val _existingFactConflicts: TableInfo = tableInfoRead(connection, "fact_conflicts")
        if (!_infoFactConflicts.equals(_existingFactConflicts)) {
          return RoomOpenDelegate.ValidationResult(false, "fact_conflicts(com.quatadex.agent.data.db.entity.FactConflictEntity).\n"
                  + " Expected:\n" + _infoFactConflicts + "\n"
                  + " Found:\n" + _existingFactConflicts)
        }
        val _columnsMemoryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("client_id", TableInfo.Column("client_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("level", TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("confidence", TableInfo.Column("confidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("superseded_by", TableInfo.Column("superseded_by", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("valid_until", TableInfo.Column("valid_until", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("source_ref", TableInfo.Column("source_ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryItems.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMemoryItems.add(TableInfo.Index("index_memory_items_scope_client_id_status", false, listOf("scope", "client_id", "status"), listOf("ASC", "ASC", "ASC")))
        _indicesMemoryItems.add(TableInfo.Index("index_memory_items_kind_status", false, listOf("kind", "status"), listOf("ASC", "ASC")))
        val _infoMemoryItems: TableInfo = TableInfo("memory_items", _columnsMemoryItems, _foreignKeysMemoryItems, _indicesMemoryItems)
        val _existingMemoryItems: TableInfo = tableInfoRead(connection, "memory_items")
        if (!_infoMemoryItems.equals(_existingMemoryItems)) {
          return RoomOpenDelegate.ValidationResult(false, "memory_items(com.quatadex.agent.data.db.entity.MemoryItemEntity).\n"
                  + " Expected:\n" + _infoMemoryItems + "\n"
                  + " Found:\n" + _existingMemoryItems)
        }
        val _columnsMemoryOps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryOps.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("batch_id", TableInfo.Column("batch_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("actor", TableInfo.Column("actor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("target_table", TableInfo.Column("target_table", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("target_id", TableInfo.Column("target_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("before_json", TableInfo.Column("before_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("after_json", TableInfo.Column("after_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("undone_at", TableInfo.Column("undone_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryOps.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryOps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryOps: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMemoryOps.add(TableInfo.Index("index_memory_ops_batch_id", false, listOf("batch_id"), listOf("ASC")))
        _indicesMemoryOps.add(TableInfo.Index("index_memory_ops_created_at", false, listOf("created_at"), listOf("ASC")))
        val _infoMemoryOps: TableInfo = TableInfo("memory_ops", _columnsMemoryOps, _foreignKeysMemoryOps, _indicesMemoryOps)
        val _existingMemoryOps: TableInfo = tableInfoRead(connection, "memory_ops")
        if (!_infoMemoryOps.equals(_existingMemoryOps)) {
          return RoomOpenDelegate.ValidationResult(false, "memory_ops(com.quatadex.agent.data.db.entity.MemoryOpEntity).\n"
                  + " Expected:\n" + _infoMemoryOps + "\n"
                  + " Found:\n" + _existingMemoryOps)
        }
        val _columnsInboxItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInboxItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("external_id", TableInfo.Column("external_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("client_id", TableInfo.Column("client_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("attribution", TableInfo.Column("attribution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("suggested_client_id", TableInfo.Column("suggested_client_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("msg_type", TableInfo.Column("msg_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("raw_text", TableInfo.Column("raw_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("media_path", TableInfo.Column("media_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("media_sha256", TableInfo.Column("media_sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("media_meta_json", TableInfo.Column("media_meta_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("media_status", TableInfo.Column("media_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("extract_status", TableInfo.Column("extract_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("extracted_text", TableInfo.Column("extracted_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("next_attempt_at", TableInfo.Column("next_attempt_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("last_error_class", TableInfo.Column("last_error_class", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("source_time", TableInfo.Column("source_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInboxItems.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInboxItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInboxItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesInboxItems.add(TableInfo.Index("index_inbox_items_source_external_id", true, listOf("source", "external_id"), listOf("ASC", "ASC")))
        _indicesInboxItems.add(TableInfo.Index("index_inbox_items_stage_next_attempt_at", false, listOf("stage", "next_attempt_at"), listOf("ASC", "ASC")))
        _indicesInboxItems.add(TableInfo.Index("index_inbox_items_session_id", false, listOf("session_id"), listOf("ASC")))
        _indicesInboxItems.add(TableInfo.Index("index_inbox_items_client_id", false, listOf("client_id"), listOf("ASC")))
        val _infoInboxItems: TableInfo = TableInfo("inbox_items", _columnsInboxItems, _foreignKeysInboxItems, _indicesInboxItems)
        val _existingInboxItems: TableInfo = tableInfoRead(connection, "inbox_items")
        if (!_infoInboxItems.equals(_existingInboxItems)) {
          return RoomOpenDelegate.ValidationResult(false, "inbox_items(com.quatadex.agent.data.db.entity.InboxItemEntity).\n"
                  + " Expected:\n" + _infoInboxItems + "\n"
                  + " Found:\n" + _existingInboxItems)
        }
        val _columnsIlinkState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIlinkState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlinkState.put("get_updates_buf", TableInfo.Column("get_updates_buf", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlinkState.put("session_state", TableInfo.Column("session_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlinkState.put("last_poll_ok_at", TableInfo.Column("last_poll_ok_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIlinkState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIlinkState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIlinkState: TableInfo = TableInfo("ilink_state", _columnsIlinkState, _foreignKeysIlinkState, _indicesIlinkState)
        val _existingIlinkState: TableInfo = tableInfoRead(connection, "ilink_state")
        if (!_infoIlinkState.equals(_existingIlinkState)) {
          return RoomOpenDelegate.ValidationResult(false, "ilink_state(com.quatadex.agent.data.db.entity.ILinkStateEntity).\n"
                  + " Expected:\n" + _infoIlinkState + "\n"
                  + " Found:\n" + _existingIlinkState)
        }
        val _columnsUsageDaily: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsageDaily.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDaily.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDaily.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDaily.put("tokens", TableInfo.Column("tokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsageDaily: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsageDaily: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsageDaily: TableInfo = TableInfo("usage_daily", _columnsUsageDaily, _foreignKeysUsageDaily, _indicesUsageDaily)
        val _existingUsageDaily: TableInfo = tableInfoRead(connection, "usage_daily")
        if (!_infoUsageDaily.equals(_existingUsageDaily)) {
          return RoomOpenDelegate.ValidationResult(false, "usage_daily(com.quatadex.agent.data.db.entity.UsageDailyEntity).\n"
                  + " Expected:\n" + _infoUsageDaily + "\n"
                  + " Found:\n" + _existingUsageDaily)
        }
        val _columnsQuotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuotes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("client_id", TableInfo.Column("client_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("items_json", TableInfo.Column("items_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("formula_version", TableInfo.Column("formula_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("total_decimal", TableInfo.Column("total_decimal", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("sent_to_client", TableInfo.Column("sent_to_client", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotes.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuotes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuotes.add(TableInfo.Index("index_quotes_client_id_created_at", false, listOf("client_id", "created_at"), listOf("ASC", "ASC")))
        val _infoQuotes: TableInfo = TableInfo("quotes", _columnsQuotes, _foreignKeysQuotes, _indicesQuotes)
        val _existingQuotes: TableInfo = tableInfoRead(connection, "quotes")
        if (!_infoQuotes.equals(_existingQuotes)) {
          return RoomOpenDelegate.ValidationResult(false, "quotes(com.quatadex.agent.data.db.entity.QuoteEntity).\n"
                  + " Expected:\n" + _infoQuotes + "\n"
                  + " Found:\n" + _existingQuotes)
        }
        val _columnsKbFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKbFiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbFiles.put("relative_path", TableInfo.Column("relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbFiles.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbFiles.put("client_id", TableInfo.Column("client_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbFiles.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbFiles.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbFiles.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKbFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKbFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesKbFiles.add(TableInfo.Index("index_kb_files_relative_path", true, listOf("relative_path"), listOf("ASC")))
        _indicesKbFiles.add(TableInfo.Index("index_kb_files_client_id", false, listOf("client_id"), listOf("ASC")))
        val _infoKbFiles: TableInfo = TableInfo("kb_files", _columnsKbFiles, _foreignKeysKbFiles, _indicesKbFiles)
        val _existingKbFiles: TableInfo = tableInfoRead(connection, "kb_files")
        if (!_infoKbFiles.equals(_existingKbFiles)) {
          return RoomOpenDelegate.ValidationResult(false, "kb_files(com.quatadex.agent.data.db.entity.KbFileEntity).\n"
                  + " Expected:\n" + _infoKbFiles + "\n"
                  + " Found:\n" + _existingKbFiles)
        }
        val _columnsKbChunks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKbChunks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbChunks.put("file_id", TableInfo.Column("file_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbChunks.put("ord", TableInfo.Column("ord", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbChunks.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKbChunks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKbChunks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesKbChunks.add(TableInfo.Index("index_kb_chunks_file_id_ord", false, listOf("file_id", "ord"), listOf("ASC", "ASC")))
        val _infoKbChunks: TableInfo = TableInfo("kb_chunks", _columnsKbChunks, _foreignKeysKbChunks, _indicesKbChunks)
        val _existingKbChunks: TableInfo = tableInfoRead(connection, "kb_chunks")
        if (!_infoKbChunks.equals(_existingKbChunks)) {
          return RoomOpenDelegate.ValidationResult(false, "kb_chunks(com.quatadex.agent.data.db.entity.KbChunkEntity).\n"
                  + " Expected:\n" + _infoKbChunks + "\n"
                  + " Found:\n" + _existingKbChunks)
        }
        val _columnsMessagesFts: MutableSet<String> = mutableSetOf()
        _columnsMessagesFts.add("tokens")
        val _infoMessagesFts: FtsTableInfo = FtsTableInfo("messages_fts", _columnsMessagesFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `messages_fts` USING FTS4(`tokens` TEXT NOT NULL)")
        val _existingMessagesFts: FtsTableInfo = ftsTableInfoRead(connection, "messages_fts")
        if (!_infoMessagesFts.equals(_existingMessagesFts)) {
          return RoomOpenDelegate.ValidationResult(false, "messages_fts(com.quatadex.agent.data.db.entity.MessageFtsEntity).\n"
                  + " Expected:\n" + _infoMessagesFts + "\n"
                  + " Found:\n" + _existingMessagesFts)
        }
        val _columnsKbFts: MutableSet<String> = mutableSetOf()
        _columnsKbFts.add("tokens")
        val _infoKbFts: FtsTableInfo = FtsTableInfo("kb_fts", _columnsKbFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `kb_fts` USING FTS4(`tokens` TEXT NOT NULL)")
        val _existingKbFts: FtsTableInfo = ftsTableInfoRead(connection, "kb_fts")
        if (!_infoKbFts.equals(_existingKbFts)) {
          return RoomOpenDelegate.ValidationResult(false, "kb_fts(com.quatadex.agent.data.db.entity.KbFtsEntity).\n"
                  + " Expected:\n" + _infoKbFts + "\n"
                  + " Found:\n" + _existingKbFts)
        }
        val _columnsDbMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDbMeta.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDbMeta.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDbMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDbMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDbMeta: TableInfo = TableInfo("db_meta", _columnsDbMeta, _foreignKeysDbMeta, _indicesDbMeta)
        val _existingDbMeta: TableInfo = tableInfoRead(connection, "db_meta")
        if (!_infoDbMeta.equals(_existingDbMeta)) {
          return RoomOpenDelegate.ValidationResult(false, "db_meta(com.quatadex.agent.data.db.entity.DbMetaEntity).\n"
                  + " Expected:\n" + _infoDbMeta + "\n"
                  + " Found:\n" + _existingDbMeta)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    _shadowTablesMap.put("messages_fts", "messages_fts_content")
    _shadowTablesMap.put("kb_fts", "kb_fts_content")
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "clients", "threads", "messages", "attachments", "compaction_drafts", "compaction_events", "client_facts", "fact_conflicts", "memory_items", "memory_ops", "inbox_items", "ilink_state", "usage_daily", "quotes", "kb_files", "kb_chunks", "messages_fts", "kb_fts", "db_meta")
  }

  public override fun clearAllTables() {
    super.performClear(false, "clients", "threads", "messages", "attachments", "compaction_drafts", "compaction_events", "client_facts", "fact_conflicts", "memory_items", "memory_ops", "inbox_items", "ilink_state", "usage_daily", "quotes", "kb_files", "kb_chunks", "messages_fts", "kb_fts", "db_meta")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DbMetaDao::class, DbMetaDao_Impl.requiredConverters)
    _typeConvertersMap.put(ClientDao::class, ClientDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ThreadDao::class, ThreadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AttachmentDao::class, AttachmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CompactionDao::class, CompactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClientFactDao::class, ClientFactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FactConflictDao::class, FactConflictDao_Impl.requiredConverters)
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InboxDao::class, InboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ILinkStateDao::class, ILinkStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UsageDailyDao::class, UsageDailyDao_Impl.requiredConverters)
    _typeConvertersMap.put(QuoteDao::class, QuoteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KbDao::class, KbDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageFtsDao::class, MessageFtsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dbMetaDao(): DbMetaDao = _dbMetaDao.value

  public override fun clientDao(): ClientDao = _clientDao.value

  public override fun threadDao(): ThreadDao = _threadDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun attachmentDao(): AttachmentDao = _attachmentDao.value

  public override fun compactionDao(): CompactionDao = _compactionDao.value

  public override fun clientFactDao(): ClientFactDao = _clientFactDao.value

  public override fun factConflictDao(): FactConflictDao = _factConflictDao.value

  public override fun memoryDao(): MemoryDao = _memoryDao.value

  public override fun inboxDao(): InboxDao = _inboxDao.value

  public override fun iLinkStateDao(): ILinkStateDao = _iLinkStateDao.value

  public override fun usageDailyDao(): UsageDailyDao = _usageDailyDao.value

  public override fun quoteDao(): QuoteDao = _quoteDao.value

  public override fun kbDao(): KbDao = _kbDao.value

  public override fun messageFtsDao(): MessageFtsDao = _messageFtsDao.value
}
