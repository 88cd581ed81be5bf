/*
 * Wires the app-update components into Koin. One named OkHttpClient is shared by the update
 * checker and the APK downloader. The downloader gets a pre-update backup hook that first tries a
 * public backup including models. If that throws, the hook falls back to the internal pre-update
 * backup. UpdateFacade resolves to the same ApkInstaller singleton, so both lookups return one
 * object.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.BackupManager
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.update.ApkDownloaderAndVerifier
import com.quatadex.agent.update.ApkInstaller
import com.quatadex.agent.update.PreUpdateBackupHook
import com.quatadex.agent.update.UpdateChecker
import com.quatadex.agent.update.UpdateFacade
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * UpdateChecker and ApkDownloaderAndVerifier request the client with this qualifier, since an
 * unqualified get would not match this binding.
 */
val updateHttpClientQualifier: StringQualifier = named("updateHttpClient")

val updateModule = module {
    single<OkHttpClient>(updateHttpClientQualifier) {
        // The call timeout caps the whole request, so a download that runs past 180 seconds is
        // cancelled even when every read stays within 60 seconds.
        OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .callTimeout(180L, TimeUnit.SECONDS)
            .build()
    }
    single<PreUpdateBackupHook> {
        val backupManager = get<BackupManager>()
        object : PreUpdateBackupHook {
            override suspend fun runBeforeUpdate() {
                try {
                    backupManager.backupToPublicDownloads(
                        filePrefix = "DreamFlutterMobile_PreUpdate",
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown ahead of the generic catch, so a cancelled update
                    // never starts the fallback backup.
                    throw e
                } catch (_: Exception) {
                    // Public backup failed; fall back to the internal pre-update backup.
                    backupManager.createBackupBeforeUpdate()
                }
            }
        }
    }
    single<UpdateChecker> {
        UpdateChecker(
            httpClient = get(updateHttpClientQualifier),
            settingsRepository = get(),
            dispatchers = get(),
        )
    }
    single<ApkDownloaderAndVerifier> {
        ApkDownloaderAndVerifier(
            httpClient = get(updateHttpClientQualifier),
            dataPaths = get(),
            preUpdateBackupHook = get(),
        )
    }
    single<ApkInstaller> {
        ApkInstaller(androidContext())
    }
    single<UpdateFacade> {
        get<ApkInstaller>()
    }
}
