/*
 * Wraps the framework open helper so that bootstrap runs lazily on the first writableDatabase or
 * readableDatabase access rather than when create is called. The other members only delegate. The
 * prepared flag belongs to each helper returned by create, so every created helper runs its own
 * one-time bootstrap.
 */
package com.quatadex.agent.data.db

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * 自定义 SupportSQLiteOpenHelper.Factory：在首次获取数据库之前先跑一次
 * DbBootstrap.prepareForOpen，其余调用转发给默认的 Framework helper。
 */
class PreparedOpenHelperFactory(
    private val bootstrap: DbBootstrap,
) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val delegate = FrameworkSQLiteOpenHelperFactory().create(configuration)
        return object : SupportSQLiteOpenHelper {
            private var prepared = false

            // Synchronized on the anonymous helper, so concurrent first accesses run
            // prepareForOpen only once. If it throws, prepared stays false and the next access
            // retries.
            @Synchronized
            private fun prepare() {
                if (!prepared) {
                    bootstrap.prepareForOpen(DreamDatabase.SCHEMA_VERSION)
                    prepared = true
                }
            }

            override val writableDatabase: SupportSQLiteDatabase
                get() { prepare(); return delegate.writableDatabase }

            override val readableDatabase: SupportSQLiteDatabase
                get() { prepare(); return delegate.readableDatabase }

            override fun close() {
                delegate.close()
            }

            override val databaseName: String? get() = delegate.databaseName

            override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
                delegate.setWriteAheadLoggingEnabled(enabled)
            }
        }
    }
}
