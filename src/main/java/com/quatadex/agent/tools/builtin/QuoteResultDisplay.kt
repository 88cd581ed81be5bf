/*
 * Packages a finished quote calculation as a serializable display payload for the ToolDisplay
 * interface. The companion factory copies every total, rate and line item from a
 * QuoteCalculationResult unchanged. The caller supplies the quote and client ids, the trial and
 * sent flags, and the timestamp.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.quote.QuoteCalculationResult
import com.quatadex.agent.quote.QuoteLineResult
import com.quatadex.agent.tools.ToolDisplay
import kotlinx.serialization.Serializable

/**
 * Amounts and rates are held as strings, so they serialize exactly as the calculation produced
 * them. Without arguments, a quote is a trial, unsent, has zero tax and has createdAt 0.
 */
@Serializable
data class QuoteResultDisplay(
    val type: String = TYPE,
    val quoteId: Long? = null,
    val clientId: Long? = null,
    val isTrial: Boolean = true,
    val sentToClient: Boolean = false,
    val formulaVersion: String,
    val items: List<QuoteLineResult>,
    val directTotal: String,
    val managementFeeRate: String,
    val managementFee: String,
    val preDiscountTotal: String,
    val discountRate: String,
    val taxRate: String = "0.00",
    val taxAmount: String = "0.00",
    val finalTotal: String,
    val note: String = "",
    val createdAt: Long = 0L,
) : ToolDisplay {
    companion object {
        /**
         * Default value of the type field.
         */
        const val TYPE = "quote_calculate_result"

        /**
         * Passes no type, so every instance built here carries TYPE. Tax and note always come from
         * the result, so their defaults apply only to direct constructor calls.
         */
        fun fromCalculation(
            result: QuoteCalculationResult,
            quoteId: Long?,
            clientId: Long?,
            isTrial: Boolean,
            sentToClient: Boolean,
            createdAt: Long,
        ) = QuoteResultDisplay(
            quoteId = quoteId,
            clientId = clientId,
            isTrial = isTrial,
            sentToClient = sentToClient,
            formulaVersion = result.formulaVersion,
            items = result.items,
            directTotal = result.directTotal,
            managementFeeRate = result.managementFeeRate,
            managementFee = result.managementFee,
            preDiscountTotal = result.preDiscountTotal,
            discountRate = result.discountRate,
            taxRate = result.taxRate,
            taxAmount = result.taxAmount,
            finalTotal = result.finalTotal,
            note = result.note,
            createdAt = createdAt,
        )
    }
}
