package com.quatadex.agent.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.quatadex.agent.core.security.SecretStore
import com.quatadex.agent.core.settings.SettingsRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.ILinkStandIn
import stubs.RelayStandIn
import stubs.UpdateServerStandIn

/**
 * The start command (README "Start the app"): `mvn -B test -Dtest=StartApp`; not named *Test, so
 * `mvn test` leaves it out. Starts the stand-ins on 127.0.0.1, lets Robolectric start DreamApp from
 * the manifest, points the app's settings at the stand-ins, launches MainActivity and writes the
 * texts of the first screen (its Compose semantics tree) to target/start-screen.txt.
 */
@RunWith(StartRunner::class)
@LazyApplication(LazyLoad.ON)
class StartApp {
    private val start = AppStart()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(start).around(compose)

    @Test
    fun start() {
        val key = "start-key"
        RelayStandIn(acceptedKeys = setOf(key)).use { relay ->
            ILinkStandIn().use { iLink ->
                // The update server offers this build's own package at the installed version.
                UpdateServerStandIn(File("target/app.ap_"), versionCode = 3, versionName = "1.0.0-preview3").use { update ->
                    val koin = GlobalContext.get()
                    val settings = koin.get<SettingsRepository>()
                    runBlocking {
                        settings.update {
                            it.copy(relayRouting = it.relayRouting.copy(hosts = listOf(relay.baseUrl)), updateManifestUrl = update.manifestUrl)
                        }
                    }
                    listOf("miner", "gpt_pro", "qwen", "grok", "gpt_image").forEach { settings.setChannelApiKey(it, key) }
                    koin.get<SecretStore>().put("ilink_api_base_url", iLink.baseUrl)

                    val activity = start.launch()
                    compose.waitUntil(20_000) { compose.onAllNodesWithText("全局装修助手").fetchSemanticsNodes().isNotEmpty() }
                    compose.waitForIdle()
                    val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
                        .fetchSemanticsNodes().flatMap { node ->
                            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
                        }
                    val out = File("target/start-screen.txt")
                    out.writeText(texts.filter { it.isNotBlank() }.joinToString("\n", postfix = "\n"))
                    println("First screen (${out.path}):\n" + out.readText())
                    activity.pause().stop().destroy()
                }
            }
        }
    }
}
