/*
 * Registers the app's process-wide services with Koin: dispatchers, clock, data paths, an
 * application coroutine scope, the preferences DataStore, secret storage, admin auth, settings,
 * config encryption and offline activation. Each definition is created on first request, and its
 * dependencies are pulled in through get(), so build order follows lookups rather than declaration
 * order. The settings repository is the one instance behind both SettingsRepository and
 * SettingsFacade. ActivationManager and ConfigManager reuse these same singletons.
 */
package com.quatadex.agent.app.di

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import com.quatadex.agent.core.activation.ActivationManager
import com.quatadex.agent.core.activation.OfflineActivationCodeResolver
import com.quatadex.agent.core.activation.OfflineActivationCodec
import com.quatadex.agent.core.activation.OfflineQuotaStatusProvider
import com.quatadex.agent.core.activation.QuotaStatusProvider
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.security.AdminAuthManager
import com.quatadex.agent.core.security.AdminAuthStore
import com.quatadex.agent.core.security.AndroidKeyStoreSecretStore
import com.quatadex.agent.core.security.ConfigCrypto
import com.quatadex.agent.core.security.PasswordHasher
import com.quatadex.agent.core.security.SecretStore
import com.quatadex.agent.core.settings.ConfigManager
import com.quatadex.agent.core.settings.DataStoreAdminAuthStore
import com.quatadex.agent.core.settings.DataStoreSettingsRepository
import com.quatadex.agent.core.settings.SettingsFacade
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.llm.ChatRequestCompatAdapter
import com.quatadex.agent.llm.RelayCircuitBreaker
import com.quatadex.agent.llm.RelayHostSelector
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin 主模块：静态服务（线程调度 / 时钟 / DataStore / 密钥存储 / 安全 / Settings /
 * Config / Activation 等）。
 */
val appScopeQualifier: StringQualifier = named("appScope")

/**
 * Every entry uses single, so Koin builds it once and returns that same instance afterwards.
 */
val coreModule = module {

    // ---- 线程调度 ----
    single<DispatchersProvider> { DefaultDispatchersProvider() }

    // ---- 时钟 ----
    single<Clock> { SystemWallClock }

    // ---- 文件路径 ----
    single { DataPaths(androidContext()) }

    // ---- 应用级 CoroutineScope ----
    single<CoroutineScope>(appScopeQualifier) {
        // SupervisorJob keeps one failing child coroutine from cancelling the scope or its
        // siblings.
        CoroutineScope(SupervisorJob() + get<DispatchersProvider>().default)
    }

    // ---- Preferences DataStore<Preferences> 单例 ----
    single<DataStore<Preferences>> {
        val paths = get<DataPaths>()
        val dispatchers = get<DispatchersProvider>()
        // produceFile and the corruption handler share this path, so a backup copies exactly the
        // file DataStore failed to read.
        val settingsPath = File(paths.rootDir, "settings.preferences_pb")
        // The DataStore gets its own IO scope with a separate SupervisorJob, so cancelling
        // appScope does not stop it.
        PreferenceDataStoreFactory.create(
            corruptionHandler = ReplaceFileCorruptionHandler<Preferences> {
                // runCatching swallows a failed backup copy, so recovery still goes ahead.
                runCatching {
                    if (settingsPath.isFile) {
                        paths.backupsDir.mkdirs()
                        // The millisecond timestamp keeps backups apart; overwrite only matters
                        // when two corruptions happen in the same millisecond.
                        settingsPath.copyTo(
                            File(paths.backupsDir, "corrupt_settings_${System.currentTimeMillis()}.pb"),
                            overwrite = true,
                        )
                    }
                }
                // The unreadable contents are replaced with empty preferences, so every setting
                // falls back to its default.
                emptyPreferences()
            },
            scope = CoroutineScope(SupervisorJob() + dispatchers.io),
            produceFile = { settingsPath },
        )
    }

    // ---- Android Keystore 包装的 SecretStore ----
    single<SecretStore> { AndroidKeyStoreSecretStore(get()) }

    // ---- 安全 ----
    single { PasswordHasher() }
    single<AdminAuthStore> { DataStoreAdminAuthStore(get()) }
    single {
        AdminAuthManager(
            store = get(),
            passwordHasher = get(),
            clock = get(),
        )
    }

    // ---- Settings ----
    single<SettingsRepository> {
        DataStoreSettingsRepository(
            dataStore = get(),
            secretStore = get(),
        )
    }
    // This binds to the existing SettingsRepository singleton instead of building a second
    // repository, so both types share one state.
    single<SettingsFacade> {
        get<SettingsRepository>()
    }
    single<ConfigCrypto> { ConfigCrypto() }

    // ---- Activation（仅离线解码形态，解/编码由 OfflineActivationCodec 完成） ----
    single { OfflineActivationCodec(get()) }
    // Resolvers are injected as a list; here it holds a single offline resolver.
    single<List<OfflineActivationCodeResolver>> { listOf(OfflineActivationCodeResolver(get())) }
    single<QuotaStatusProvider> { OfflineQuotaStatusProvider(get()) }
    // The onRelayConfigChanged lambda does its lookups only when it is invoked, not when
    // ActivationManager is built. Relay components that were never registered are skipped.
    single {
        ActivationManager(
            settingsRepository = get(),
            resolvers = get(),
            quotaStatusProvider = get(),
            clock = get(),
            dispatchers = get(),
            onRelayConfigChanged = {
                // 三个依赖均用 getOrNull：未注册时直接跳过。
                getOrNull<RelayCircuitBreaker>()?.resetAll()
                getOrNull<RelayHostSelector>()?.reset()
                getOrNull<ChatRequestCompatAdapter>()?.resetAll()
            },
        )
    }
    // ConfigManager receives the same AdminAuthManager, AdminAuthStore and PasswordHasher
    // instances as the rest of the graph.
    single {
        ConfigManager(
            settingsRepository = get(),
            adminAuthManager = get(),
            adminAuthStore = get(),
            passwordHasher = get(),
            configCrypto = get(),
            clock = get(),
            dispatchers = get(),
        )
    }
}
