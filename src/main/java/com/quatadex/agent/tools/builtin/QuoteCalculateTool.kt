/*
 * Runs an agent tool that prices a renovation quote. It turns loosely typed JSON arguments into a
 * QuoteCalculationInput, resolves the formula by version from QuoteFormulaRegistry, and passes
 * both to QuoteCalculator. For client-scoped contexts it then saves the result through
 * QuoteFacade. The outcome becomes a QuoteResultDisplay, which is JSON-encoded as the result text
 * and also attached as the display. AppError.Content thrown by parsing or calculation becomes an
 * error ToolResult; other exceptions are not caught here.
 */
package com.quatadex.agent.tools.builtin

import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.quote.QuoteCalculationInput
import com.quatadex.agent.quote.QuoteCalculator
import com.quatadex.agent.quote.QuoteFacade
import com.quatadex.agent.quote.QuoteFormulaRegistry
import com.quatadex.agent.quote.QuoteLineInput
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolContext
import com.quatadex.agent.tools.ToolResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * quoteFacade has no default and must be supplied; the injected clock sets createdAt for unsaved
 * trial results.
 */
class QuoteCalculateTool(
    private val calculator: QuoteCalculator = QuoteCalculator(),
    private val quoteFacade: QuoteFacade,
    private val clock: Clock = SystemWallClock,
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true },
) : Tool {
    // Holds the same literal as TOOL_NAME in the companion object.
    override val name: String = "quote_calculate"
    override val description: String =
        "计算装修报价单。严格按十进制金额精确核算单行人工+主材含损耗、直接费、管理费和折扣；" +
            "客户会话下自动保存报价草稿，全局会话仅试算不落库。客户确认发给客户需由用户点击卡片按钮确认。"
    // JSON Schema for the arguments. Every numeric field is typed as a string, and parseInput
    // hands it to the calculator as text. Only name and quantity are required per line, and only
    // items at the top level.
    override val parameters: JsonObject =
        buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("items") {
                    put("type", "array")
                    put("description", "报价工程明细列表，至少包含 1 项")
                    putJsonObject("items") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("name") {
                                put("type", "string")
                                put("description", "工程项目名称，如 客厅地砖铺贴")
                            }
                            putJsonObject("area") {
                                put("type", "string")
                                put("description", "所属区域或房间，如 客厅、卫生间（可选）")
                            }
                            putJsonObject("quantity") {
                                put("type", "string")
                                put("description", "工程量十进制数字字符串，必须大于 0")
                            }
                            putJsonObject("unit") {
                                put("type", "string")
                                put("description", "计量单位，如 ㎡、m、项")
                            }
                            putJsonObject("laborUnitPrice") {
                                put("type", "string")
                                put("description", "人工单价（元），十进制数字字符串，默认 \"0\"")
                            }
                            putJsonObject("materialUnitPrice") {
                                put("type", "string")
                                put("description", "主材单价（元），十进制数字字符串，默认 \"0\"")
                            }
                            putJsonObject("lossRate") {
                                put("type", "string")
                                put("description", "主材损耗率，如 \"0.05\" 表示 5%，默认 \"0.00\"")
                            }
                        }
                        putJsonArray("required") {
                            add(JsonPrimitive("name"))
                            add(JsonPrimitive("quantity"))
                        }
                    }
                }
                putJsonObject("managementFeeRate") {
                    put("type", "string")
                    put("description", "管理费率（十进制字符串，如 \"0.08\" 表示 8%），默认 \"0.08\"")
                }
                putJsonObject("discount") {
                    put("type", "string")
                    put("description", "整单折扣率（十进制字符串，如 \"0.95\" 表示 95 折、\"1.0\" 表示无折扣），默认 \"1.00\"")
                }
                putJsonObject("formulaVersion") {
                    put("type", "string")
                    put("description", "计价公式版本，默认 \"v0_default\"")
                }
                putJsonObject("note") {
                    put("type", "string")
                    put("description", "报价说明或备注（可选）")
                }
            }
            putJsonArray("required") { add(JsonPrimitive("items")) }
        }

    // Parsing and calculation errors get different message prefixes, so the caller can tell a bad
    // argument from a failed computation.
    override suspend fun execute(args: JsonObject, ctx: ToolContext): ToolResult {
        val input = try {
            parseInput(args)
        } catch (e: AppError.Content) {
            return ToolResult("报价参数校验失败：${e.message}", isError = true)
        }

        // Formula lookup shares this try block, so an AppError.Content from resolving an unknown
        // formulaVersion is reported as a calculation failure.
        val result = try {
            val formula = QuoteFormulaRegistry.resolve(input.formulaVersion)
            calculator.calculate(input, formula)
        } catch (e: AppError.Content) {
            return ToolResult("报价计算失败：${e.message}", isError = true)
        }

        val now = clock.nowMillis()
        val clientId = ctx.clientId
        // The same condition decides below whether to save, so isTrial is true exactly when no
        // draft is stored.
        val scopeMissing = ctx.isGlobalThread || clientId == null
        // Only client-scoped threads persist the draft; global threads just compute.
        val quote = if (ctx.isGlobalThread || clientId == null) {
            null
        } else {
            quoteFacade.saveCalculatedQuote(
                clientId = clientId,
                calculation = result,
                createdAt = now,
            )
        }
        // With no saved quote, the id is null, sentToClient is false and createdAt is the clock
        // time taken above. clientId falls back to ctx.clientId, which can be non-null in a global
        // thread.
        val display = QuoteResultDisplay.fromCalculation(
            result = result,
            quoteId = quote?.id,
            clientId = quote?.clientId ?: ctx.clientId,
            isTrial = scopeMissing,
            sentToClient = quote?.sentToClient ?: false,
            createdAt = quote?.createdAt ?: now,
        )
        return ToolResult(
            QuoteToolResultCodec.encode(display, json),
            display = display,
            isError = false,
        )
    }

    // Each line item must be a JSON object with a non-blank name and quantity. Errors use a
    // 1-based index, so a bad third element reports "第 3 项". Missing area becomes empty, unit
    // becomes "项" and both unit prices become "0". lossRate, managementFeeRate and discountRate
    // stay null when absent, so their defaults are not applied here.
    private fun parseInput(args: JsonObject): QuoteCalculationInput {
        val itemsArray = args["items"] as? JsonArray
            ?: throw AppError.Content("缺少必填数组参数 items")
        // An empty array is rejected before mapping, so the calculator never receives zero lines.
        if (itemsArray.isEmpty()) {
            throw AppError.Content("报价明细 items 不能为空")
        }

        val lines = itemsArray.mapIndexed { index, element ->
            val obj = element as? JsonObject
                ?: throw AppError.Content("第 ${index + 1} 项明细格式必须为 JSON 对象")
            QuoteLineInput(
                name = obj.optScalarString("name") ?: throw AppError.Content("第 ${index + 1} 项缺少项目名称 name"),
                area = obj.optScalarString("area", "space").orEmpty(),
                quantity = obj.optScalarString("quantity", "qty")
                    ?: throw AppError.Content("第 ${index + 1} 项缺少工程量 quantity"),
                unit = obj.optScalarString("unit") ?: "项",
                laborUnitPrice = obj.optScalarString("laborUnitPrice", "labor_unit_price") ?: "0",
                materialUnitPrice = obj.optScalarString("materialUnitPrice", "material_unit_price") ?: "0",
                lossRate = obj.optScalarString("lossRate", "loss_rate"),
            )
        }

        // Each option accepts a camelCase key and a snake_case alias; discount also accepts
        // discountRate.
        return QuoteCalculationInput(
            items = lines,
            managementFeeRate = args.optScalarString("managementFeeRate", "management_fee_rate"),
            discountRate = args.optScalarString("discount", "discountRate", "discount_rate"),
            formulaVersion = args.optScalarString("formulaVersion", "formula_version") ?: "v0_default",
            note = args.optScalarString("note").orEmpty(),
        )
    }

    // Tries the keys in order and returns the first trimmed, non-blank primitive. Missing keys,
    // JSON null, arrays and objects are skipped. For {"quantity":"  ","qty":"3"} the blank first
    // key falls through and "3" is returned. If no key qualifies, the result is null.
    private fun JsonObject.optScalarString(vararg keys: String): String? {
        for (key in keys) {
            // A JsonPrimitive's content is its literal text, so a number like 12.5 or true is read
            // as "12.5" or "true", not rejected.
            when (val element = this[key]) {
                null, is JsonNull -> {}
                is JsonPrimitive -> element.content.trim().takeIf { it.isNotEmpty() }?.let { return it }
                else -> {}
            }
        }
        return null
    }

    companion object {
        /**
         * Lets other code refer to the tool name without an instance.
         */
        const val TOOL_NAME: String = "quote_calculate"
    }
}
