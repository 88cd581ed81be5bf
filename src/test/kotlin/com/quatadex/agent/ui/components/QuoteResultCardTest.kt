/*
 * Renders QuoteResultCard from a fixed three-line quote and checks the totals, the line summary
 * and the wiring of its action buttons. The second test checks which buttons the card locks or
 * leaves out for a quote that is already sent and still exporting.
 */
package com.quatadex.agent.ui.components

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quatadex.agent.quote.QuoteLineResult
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.ui.theme.QuataDexTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs the Compose UI on the JVM with a 360×1000dp screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class QuoteResultCardTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Only the name, area, quantity and subtotal vary between lines; the unit (㎡) and the other
     * price fields are the same for every line.
     */
    private fun line(name: String, area: String, qty: String, subtotal: String) =
        QuoteLineResult(name, area, qty, "㎡", "65.00", "120.00", "0.05", "126.00", "191.00", "0", "0", subtotal)

    /**
     * The totals agree with the lines: 8595.00 + 1800.00 + 1381.50 = 11776.50 direct; × 0.08 gives
     * a 942.12 fee; 12718.62 before discount; × 0.95 = 12082.689, shown as 12082.69.
     */
    private val storedQuote = QuoteResultDisplay(
        quoteId = 12L,
        clientId = 3L,
        isTrial = false,
        formulaVersion = "v1",
        items = listOf(
            line("地砖铺贴", "客厅", "45", "8595.00"),
            line("墙面乳胶漆", "", "60", "1800.00"),
            line("防水", "主卫", "18", "1381.50"),
        ),
        directTotal = "11776.50",
        managementFeeRate = "0.08",
        managementFee = "942.12",
        preDiscountTotal = "12718.62",
        discountRate = "0.95",
        finalTotal = "12082.69",
    )

    @Test
    fun cardShowsLinesAndTotalsAndEachButtonCallsItsHandler() {
        val calls = mutableListOf<String>()
        compose.setContent {
            QuataDexTheme {
                QuoteResultCard(
                    quote = storedQuote,
                    onPreviewDetails = { calls += "details" },
                    onMarkSentToClient = { calls += "sent" },
                    onSharePdf = { calls += "share" },
                    onExportExcel = { calls += "excel" },
                    onPreviewPdf = { calls += "pdf" },
                )
            }
        }

        // The final total is shown with a ¥ prefix, and the item count covers all three lines.
        compose.onNodeWithText("¥12082.69").assertExists()
        compose.onNodeWithText("共 3 项").assertExists()
        // A line with an area is shown as area · name; the empty area of the second line leaves
        // only the name.
        compose.onNodeWithText("客厅 · 地砖铺贴（45㎡）").assertExists()
        compose.onNodeWithText("墙面乳胶漆（60㎡）").assertExists()
        // Only two lines are listed, so the hint counts the 3 − 2 = 1 line that is not shown.
        compose.onNodeWithText("其余 1 项点「看明细」查看").assertExists()
        compose.onNodeWithText("¥11776.50").assertExists()
        // The 0.08 fee rate is shown as a percentage, 8%.
        compose.onNodeWithText("管理费（8%）").assertExists()

        // The taps follow a different order from the handler parameters, so the recorded list only
        // matches if each tag calls its own handler.
        listOf(
            TEST_TAG_BTN_QUOTE_SHARE_PDF,
            TEST_TAG_BTN_QUOTE_PREVIEW_DETAILS,
            TEST_TAG_BTN_QUOTE_MARK_SENT,
            TEST_TAG_BTN_QUOTE_PDF_PREVIEW,
            TEST_TAG_BTN_QUOTE_EXPORT_EXCEL,
        ).forEach { compose.onNodeWithTag(it).performClick() }
        assertEquals(listOf("share", "details", "sent", "pdf", "excel"), calls)
    }

    @Test
    fun exportingLocksTheExportButtonsAndASentQuoteCannotBeMarkedAgain() {
        // onPreviewPdf is left out here, and the test expects the PDF preview button to be absent.
        compose.setContent {
            QuataDexTheme {
                QuoteResultCard(
                    quote = storedQuote.copy(sentToClient = true),
                    onPreviewDetails = {},
                    onMarkSentToClient = {},
                    onSharePdf = {},
                    onExportExcel = {},
                    isExporting = true,
                )
            }
        }
        // While isExporting is true, both export buttons are disabled, and sentToClient = true
        // disables marking the quote as sent.
        compose.onNodeWithTag(TEST_TAG_BTN_QUOTE_SHARE_PDF).assertIsNotEnabled()
        compose.onNodeWithTag(TEST_TAG_BTN_QUOTE_EXPORT_EXCEL).assertIsNotEnabled()
        compose.onNodeWithTag(TEST_TAG_BTN_QUOTE_MARK_SENT).assertIsNotEnabled()
        compose.onNodeWithTag(TEST_TAG_BTN_QUOTE_PDF_PREVIEW).assertDoesNotExist()
    }
}
