package com.quatadex.agent.ui.settings

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quatadex.agent.core.CoreKoinRule
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.ilinkModule
import com.quatadex.agent.app.di.llmModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.app.di.updateModule
import com.quatadex.agent.core.log.DiagnosticsPackager
import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.core.settings.FontSizeTier
import com.quatadex.agent.core.settings.RelayRoutingConfig
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.settings.ThemeMode
import com.quatadex.agent.core.storage.BackupManager
import com.quatadex.agent.inbox.ilink.ILinkApi
import com.quatadex.agent.inbox.ilink.ILinkReceiverService
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.stage2.InboxStage2Trigger
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.backgroundDark
import com.quatadex.agent.update.ApkInstaller
import com.quatadex.agent.update.InstallLaunchResult
import com.quatadex.agent.update.UpdateManifest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStandIn
import stubs.ILinkStandIn
import stubs.RelayStandIn
import stubs.UpdateServerStandIn

/** The settings jobs on the real screen, with the app's Koin modules and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenJobsTest {
    /**
     * An activity rule, so the activities the screen starts can be peeked from the shadow
     * activity.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Counts onOpenAdmin calls, and records the theme's background color from the last
     * composition.
     */
    private var adminOpened = 0
    private var background = Color.Unspecified

    /** The settings bindings of app/di/UiModule (not in the build until issue 17), as written there. */
    private val settingsUi = module {
        // The stage-two trigger does nothing here, which keeps inbox processing out of the
        // settings jobs.
        single<InboxStage2Trigger> { InboxStage2Trigger.NoOp }
        single<DiagnosticsShareHelper> {
            object : DiagnosticsShareHelper {
                /**
                 * Builds the diagnostics zip first, then wraps it in a share chooser intent.
                 */
                override suspend fun createShareIntent(): Intent {
                    val packager: DiagnosticsPackager = get()
                    return packager.createDiagnosticsZip().let { zip -> packager.createShareChooserIntent(zip) }
                }
            }
        }
        single<UpdateInstallLauncher> {
            val installer: ApkInstaller = get()
            object : UpdateInstallLauncher {
                // Both calls go straight to ApkInstaller.
                override fun prepareInstall(apkFile: File, manifest: UpdateManifest): InstallLaunchResult =
                    installer.prepareInstall(apkFile, manifest)
                override fun openUnknownSourcesSettings(): Intent = installer.buildUnknownSourcesSettingsIntent()
            }
        }
        viewModel {
            val backupManager: BackupManager = get()
            SettingsViewModel(
                settingsRepository = get(), adminAuthManager = get(), diagnosticsShareHelper = get(),
                dispatchers = get(), clock = get(), iLinkStateRepository = get(), iLinkServiceController = get(),
                relaySelfCheckSource = get(), updateChecker = get(), apkDownloader = get(), updateInstallLauncher = get(),
                localBackupRunner = object : LocalBackupRunner {
                    // Returns the public path of the backup; when files were missing it appends
                    // their count, so 2 missing files give "path（有 2 项原件缺失，明细在备份清单中）".
                    override suspend fun runBackupToDownloads(): String {
                        val result = backupManager.backupToPublicDownloads()
                        val unavailableCount = result.manifest.unavailableFiles.size
                        return if (unavailableCount == 0) result.publicDisplayPath
                        else "${result.publicDisplayPath}（有 $unavailableCount 项原件缺失，明细在备份清单中）"
                    }
                },
                activationManager = get(),
            )
        }
    }

    @Before
    fun startApp() {
        // FileProvider roots are cleared and the keystore replacement installed before Koin builds
        // the modules.
        CoreKoinRule.clearFileProviderRoots()
        AndroidKeyStoreStandIn.install()
        startKoin {
            androidContext(app)
            modules(coreModule, logModule, dataModule, llmModule, ilinkModule, updateModule, settingsUi)
        }
    }

    @After
    fun stopApp() {
        stopKoin()
        // Robolectric keeps this flag in a static field that no reset clears.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /**
     * Each read blocks for a fresh snapshot, so polling it inside waitFor sees saved changes.
     */
    private val settings get() = runBlocking { get<SettingsRepository>().getCurrentSettings() }

    /** The screen in the app's theme, which follows the saved display settings. */
    private fun showScreen() = compose.setContent {
        // Starts from default AppSettings until the repository emits, then the theme tracks the
        // saved theme mode and font size tier.
        val saved by get<SettingsRepository>().settings.collectAsState(AppSettings())
        QuataDexTheme(
            darkTheme = saved.uiPrefs.themeMode == ThemeMode.DARK,
            fontSizeMultiplier = saved.uiPrefs.fontSizeTier.multiplier,
        ) {
            // Set on each composition, so the test can compare the background color after a theme
            // change.
            background = MaterialTheme.colorScheme.background
            SettingsScreen(onBack = {}, onOpenAdmin = { adminOpened++ }, onOpenWeChatBind = {}, onOpenLocalImport = {}, onOpenUserGuide = {})
        }
    }

    /** Scrolls the list to [text] when it lies in it (dialog buttons don't), then taps it. */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Waits of up to 90 seconds leave room for the real network and file work in these jobs.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(90_000, condition)

    private fun waitForText(text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Peeks without removing, so repeated polls and the later assertion see the same intent.
     */
    private fun startedActivity(): Intent? = shadowOf(compose.activity).peekNextStartedActivity()

    @Test
    fun displayPreferencesAreSavedAndTheThemeFollows() {
        showScreen()
        // A bigger font lays the screen out anew: each choice is shown taken before the next tap.
        listOf("超大号", "深色").forEach { choice ->
            click(choice)
            // Waits until the chosen option shows as selected before the next tap.
            waitFor { compose.onAllNodes(hasText(choice) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        }
        click("自动朗读回复")
        // All three choices must be persisted: the extra-large font, the dark theme and auto
        // read-aloud.
        waitFor { settings.uiPrefs.run { fontSizeTier == FontSizeTier.EXTRA_LARGE && themeMode == ThemeMode.DARK && autoReadAloudEnabled } }
        // Lets the theme recompose before the recorded background is compared with the dark
        // scheme.
        compose.waitForIdle()
        assertEquals(backgroundDark, background)
    }

    @Test
    fun diagnosticsZipIsSharedThroughTheChooser() {
        showScreen()
        click("发送诊断包")
        waitFor { startedActivity() != null }
        val chooser = startedActivity()!!
        // The started activity is a chooser whose wrapped intent carries the zip as a stream URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI comes from the app's FileProvider authority, and the file name has the
        // diagnostics prefix.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        assertTrue(uri.lastPathSegment!!.startsWith("quatadex_diagnostics_"))
    }

    @Test
    fun backupLandsInDownloadsAndTheScreenSaysSo() {
        showScreen()
        click("立即备份到下载目录")
        waitForText("已保存至：")
        // Lists every display name in MediaStore Downloads; the sequence stops when the cursor
        // runs out of rows.
        val names = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // The name list is the failure message, so a missing zip shows what was found instead.
        assertTrue(names.toString(), names.any { it.startsWith("DreamFlutterMobile_Backup_") && it.endsWith(".zip") })
    }

    @Test
    fun relaySelfCheckShowsEachCapabilityAndCancelStopsIt() {
        // Every default channel gets the key key-<id>, the same set the relay accepts, and the
        // relay host list is pointed at the local relay.
        val channels = RelayRoutingConfig.defaultChannels().map { it.id }
        RelayStandIn(acceptedKeys = channels.map { "key-$it" }.toSet()).use { relay ->
            channels.forEach { get<SettingsRepository>().setChannelApiKey(it, "key-$it") }
            runBlocking { get<SettingsRepository>().update { it.copy(relayRouting = it.relayRouting.copy(hosts = listOf(relay.baseUrl))) } }
            showScreen()
            click("模型连接检测")
            // The check is done when four rows show that they work.
            waitFor { compose.onAllNodes(hasText("可正常使用")).fetchSemanticsNodes().size == 4 }
            compose.onNodeWithTag(TEST_TAG_TEXT_FAMILY_CHECK_SUMMARY).assertExists()

            // Delaying each chunk by 3 seconds keeps the re-run in progress when cancel is tapped.
            relay.chunkDelayMs = 3_000
            click("重新检测")
            click("取消检测")
            // Once the dialog is gone, only the settings row still shows the check's title.
            waitFor { compose.onAllNodes(hasText("模型连接检测")).fetchSemanticsNodes().size == 1 }
            compose.onNodeWithTag(TEST_TAG_DIALOG_FAMILY_RELAY_CHECK).assertDoesNotExist()
        }
    }

    @Test
    fun updateIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        val apk = signedApk()
        val pm = app.packageManager
        // The installed package gets the signing info of the built APK, so the downloaded file
        // matches the app's signer.
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo =
            pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
        // Allows install requests, so the update goes to the installer instead of the
        // unknown-sources settings.
        shadowOf(pm).setCanRequestPackageInstalls(true)
        UpdateServerStandIn(apk, versionCode = 4, versionName = "1.0.4", changelog = "修复报价").use { server ->
            runBlocking { get<SettingsRepository>().update { it.copy(updateManifestUrl = server.manifestUrl) } }
            showScreen()
            click("检查更新")
            waitForText("发现新版本 v1.0.4")
            click("立即更新")
            // The handoff to the installer is an ACTION_VIEW intent with the APK MIME type.
            waitFor { startedActivity()?.action == Intent.ACTION_VIEW }
            assertEquals(ApkInstaller.APK_MIME_TYPE, startedActivity()!!.type)
        }
    }

    @Test
    fun weChatServiceStartsAndStops() {
        ILinkStandIn().use { server ->
            runBlocking {
                // Binds through the real API against the server: it fetches a QR code, confirms it
                // on the server and polls for the bot token, which is then saved as the bound
                // session.
                val api = get<ILinkApi>()
                val qr = api.fetchBotQrCode(baseUrl = server.baseUrl)
                server.confirm(qr.qrcode)
                val confirmed = api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl)
                get<ILinkStateRepository>().saveBoundSession(confirmed.botToken!!, confirmed.baseUrl)
            }
            showScreen()
            waitForText("已绑定")
            click("微信收件后台服务")
            // Turning the switch on starts the receiver service with its start action.
            waitFor { shadowOf(app).peekNextStartedService()?.action == ILinkReceiverService.ACTION_START }
            // The system starts the service from that intent.
            val service = Robolectric.buildService(ILinkReceiverService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // The server has seen a cursor, which shows the running service polled it.
            waitFor { server.cursorsSeen.isNotEmpty() }
            waitForText("运行中")
            click("微信收件后台服务")
            waitForText("已停止")
            assertEquals("已请求停止微信桥接服务", ShadowToast.getTextOfLatestToast())
            // Turning the switch off starts the service again with the stop action; that intent is
            // delivered before the service is destroyed.
            service.withIntent(shadowOf(app).nextStartedService.also { assertEquals(ILinkReceiverService.ACTION_STOP, it.action) }).startCommand(0, 2).destroy()
        }
    }

    @Test
    fun sevenTapsOpenAdminAuthFirstSetsThePasswordThenWrongIsRefusedAndRightOpensAdmin() {
        showScreen()
        // Tapping the version row the required number of times opens the admin password dialog.
        fun tapVersionSevenTimes() = repeat(SettingsViewModel.REQUIRED_VERSION_TAPS) { compose.onNodeWithTag(TEST_TAG_ROW_VERSION).performScrollTo().performClick() }
        tapVersionSevenTimes()
        // With no password set yet, the dialog asks for a new password and its confirmation.
        waitForText("设置管理员密码")
        compose.onNodeWithTag(TEST_TAG_INPUT_ADMIN_PASSWORD).performTextInput("tile-2026")
        compose.onNodeWithTag(TEST_TAG_INPUT_ADMIN_PASSWORD_CONFIRM).performTextInput("tile-2026")
        click("设置并进入")
        waitFor { adminOpened == 1 }

        tapVersionSevenTimes()
        waitForText("输入管理员密码")
        compose.onNodeWithTag(TEST_TAG_INPUT_ADMIN_PASSWORD).performTextInput("wrong")
        click("进入管理员设置")
        // A wrong password is refused, and the message shows 4 attempts left.
        waitForText("密码错误，还可尝试 4 次")
        // Replaces the wrong text instead of appending to it.
        compose.onNodeWithTag(TEST_TAG_INPUT_ADMIN_PASSWORD).performTextReplacement("tile-2026")
        click("进入管理员设置")
        waitFor { adminOpened == 2 }
    }

    @Test
    fun weChatServiceIsNotStartedWhileUnbound() {
        showScreen()
        click("微信收件后台服务")
        // Without a binding, the switch only shows a toast and starts no service.
        waitFor { ShadowToast.getTextOfLatestToast() == "请先在微信页完成绑定后再启动前台服务" }
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }

    @Test
    fun aDownloadThatFailsItsShaCheckOffersARetryAndInstallsNothing() {
        // Writes 4096 bytes, each its index truncated to a byte.
        val apk = tmp.newFile("app.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        UpdateServerStandIn(apk, versionCode = 4, versionName = "1.0.4").use { server ->
            runBlocking { get<SettingsRepository>().update { it.copy(updateManifestUrl = server.manifestUrl) } }
            showScreen()
            click("检查更新")
            waitForText("发现新版本 v1.0.4")
            // The file changes on the server after the manifest named its sha256.
            apk.writeBytes(ByteArray(4096) { (it + 1).toByte() })
            click("立即更新")
            // The failed check offers a retry, shows the SHA-256 error and never opens the
            // installer.
            waitForText("重试下载")
            waitForText("SHA-256 校验失败")
            assertEquals(null, startedActivity())
        }
    }

    /** A release-signed APK of the next version, made with aapt and the JDK's signer. */
    private fun signedApk(): File {
        // Only a manifest is packaged, with the app's package name and version code 4, so the APK
        // carries the next version.
        val dir = tmp.newFolder()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${app.packageName}" android:versionCode="4" android:versionName="1.0.4"/>""")
        }
        val apk = File(dir, "app.apk")
        val keystore = File(dir, "release.jks").path
        val bin = System.getProperty("java.home") + "/bin/"
        // aapt builds the APK against framework-res at a fixed system path, keytool creates an RSA
        // key and jarsigner signs the APK with it.
        listOf(
            listOf("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path),
            listOf(bin + "keytool", "-genkeypair", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret",
                "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=QuataDex", "-validity", "2"),
            listOf(bin + "jarsigner", "-keystore", keystore, "-storepass", "secret", apk.path, "release"),
        ).forEach { assertEquals(0, ProcessBuilder(it).redirectErrorStream(true).start().also { p -> p.inputStream.readBytes() }.waitFor()) }
        return apk
    }
}
