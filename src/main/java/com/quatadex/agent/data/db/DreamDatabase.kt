/*
 * Declares the Room database: nineteen entity classes make up its schema at SCHEMA_VERSION, and
 * fifteen abstract DAO accessors are implemented by Room's generated code. Room reads the entity
 * list and version when the code is compiled. Adding or removing an entity, or changing its
 * columns, changes the schema, so SCHEMA_VERSION must rise and existing files need a Migration
 * from the old version.
 */
package com.quatadex.agent.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.CompactionDao
import com.quatadex.agent.data.db.dao.DbMetaDao
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.dao.ILinkStateDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.dao.KbDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.MessageFtsDao
import com.quatadex.agent.data.db.dao.QuoteDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.dao.UsageDailyDao
import com.quatadex.agent.data.db.entity.AttachmentEntity
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.CompactionDraftEntity
import com.quatadex.agent.data.db.entity.CompactionEventEntity
import com.quatadex.agent.data.db.entity.DbMetaEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import com.quatadex.agent.data.db.entity.ILinkStateEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.data.db.entity.KbChunkEntity
import com.quatadex.agent.data.db.entity.KbFileEntity
import com.quatadex.agent.data.db.entity.KbFtsEntity
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity
import com.quatadex.agent.data.db.entity.MessageEntity
import com.quatadex.agent.data.db.entity.MessageFtsEntity
import com.quatadex.agent.data.db.entity.QuoteEntity
import com.quatadex.agent.data.db.entity.ThreadEntity
import com.quatadex.agent.data.db.entity.UsageDailyEntity

/**
 * The version refers to the companion constant, so Room's schema version and the version that
 * PreparedOpenHelperFactory hands to the bootstrap stay the same number.
 */
@Database(
    entities = [
        ThreadEntity::class,
        MessageEntity::class,
        CompactionDraftEntity::class,
        CompactionEventEntity::class,
        ClientEntity::class,
        ClientFactEntity::class,
        FactConflictEntity::class,
        MemoryItemEntity::class,
        MemoryOpEntity::class,
        InboxItemEntity::class,
        ILinkStateEntity::class,
        UsageDailyEntity::class,
        AttachmentEntity::class,
        QuoteEntity::class,
        KbFileEntity::class,
        KbChunkEntity::class,
        KbFtsEntity::class,
        MessageFtsEntity::class,
        DbMetaEntity::class,
    ],
    version = DreamDatabase.SCHEMA_VERSION,
)
abstract class DreamDatabase : RoomDatabase() {
    abstract fun dbMetaDao(): DbMetaDao
    abstract fun messageDao(): MessageDao
    abstract fun threadDao(): ThreadDao
    abstract fun clientDao(): ClientDao
    abstract fun clientFactDao(): ClientFactDao
    abstract fun factConflictDao(): FactConflictDao
    abstract fun memoryDao(): MemoryDao
    abstract fun inboxDao(): InboxDao
    abstract fun iLinkStateDao(): ILinkStateDao
    abstract fun usageDailyDao(): UsageDailyDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun quoteDao(): QuoteDao
    abstract fun kbDao(): KbDao
    abstract fun compactionDao(): CompactionDao
    abstract fun messageFtsDao(): MessageFtsDao

    companion object {
        /**
         * The file name Room opens. A backup made during bootstrap is reported separately as
         * DbBootstrapResult.BackedUp.backupFile.
         */
        const val DATABASE_NAME = "quatadex.db"
        /**
         * PreparedOpenHelperFactory passes this value to DbBootstrap.prepareForOpen. Raising it
         * changes both Room's expected schema version and the target version used by the pre-open
         * bootstrap.
         */
        const val SCHEMA_VERSION = 1
    }
}
