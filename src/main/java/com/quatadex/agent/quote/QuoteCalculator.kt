/*
 * Turns string-typed quote line items and a pricing formula into a fully priced quote, with every
 * amount returned as a plain decimal string rounded to the formula's scale. calculate first checks
 * the formula scale and parses the global rates through parseDecimal and parseNonNegativeDecimal.
 * It then prices each item, adding to running direct, labor and material totals. From those totals
 * it applies the management fee, then the discount, then tax. normalizePlain, formatMoney and
 * formatRate turn BigDecimal values into display strings. Any invalid input stops the whole
 * calculation with an AppError.Content that names the offending field.
 */
package com.quatadex.agent.quote

import com.quatadex.agent.core.common.AppError
import java.math.BigDecimal

/**
 * 报价计算引擎。
 *
 * 仅使用 BigDecimal 做确定性算术。
 */
class QuoteCalculator {

    /**
     * When no formula is passed, it is resolved from input.formulaVersion. Item-level values and
     * the input's management fee and discount rates override the formula defaults.
     */
    fun calculate(
        input: QuoteCalculationInput,
        formula: QuoteFormula = QuoteFormulaRegistry.resolve(input.formulaVersion),
    ): QuoteCalculationResult {
        if (input.items.isEmpty()) {
            throw AppError.Content("报价明细不能为空，请至少填写一项工程项目")
        }
        val scale = formula.roundingScale
        // Only scales 0 through 6 are accepted, and this is checked before any parsing or
        // arithmetic.
        if (scale < 0 || scale >= 7) {
            throw AppError.Content("报价公式小数位数配置异常：${formula.roundingScale}")
        }
        val mode = formula.roundingMode.toJavaRoundingMode()
        // The default loss rate is used only for items whose lossRate is null.
        val defaultLoss = parseNonNegativeDecimal(formula.defaultLossRate, "默认损耗率")
        val managementFeeRate = parseNonNegativeDecimal(
            input.managementFeeRate ?: formula.defaultManagementFeeRate,
            "管理费费率",
        )
        val discountRate = parseDecimal(
            input.discountRate ?: formula.defaultDiscountRate,
            "折扣率（discountRate，1.0 表示无折扣）",
        )
        // The discount rate must lie in (0, 1]. For example, 0.95 means 5% off and 1 means no
        // discount, while 0 or 1.2 is rejected.
        if (discountRate.signum() <= 0 || discountRate > BigDecimal.ONE) {
            throw AppError.Content("折扣率必须在 (0, 1] 区间内，例如 0.95 表示 95 折，1.0 表示无折扣")
        }
        val taxRate = parseNonNegativeDecimal(formula.taxRate, "税率")

        var totalDirect = BigDecimal.ZERO
        var totalLabor = BigDecimal.ZERO
        var totalMaterial = BigDecimal.ZERO
        // The lambda updates the three running totals as a side effect. mapIndexed is eager, so
        // every item is priced and summed once, in order, before the totals are used below.
        var indexedLines = input.items.mapIndexed { index, item ->
            val order = index + 1
            val itemName = item.name.trim()
            if (itemName.isEmpty()) throw AppError.Content("第 $order 项项目名称不能为空")
            val lineArea = item.area.trim()
            // A blank unit falls back to the default unit label.
            val lineUnit = item.unit.trim().ifEmpty { "项" }
            val quantity = parseDecimal(item.quantity, "第 $order 项（$itemName）工程量")
            if (quantity.signum() <= 0) {
                throw AppError.Content("第 $order 项（$itemName）工程量必须大于 0")
            }
            val laborUnitPrice = parseNonNegativeDecimal(item.laborUnitPrice, "第 $order 项（$itemName）人工单价")
            val materialUnitPrice = parseNonNegativeDecimal(item.materialUnitPrice, "第 $order 项（$itemName）材料单价")
            // A blank item loss rate is not treated as missing; parseDecimal rejects it. Only null
            // falls back to defaultLoss.
            val lossRate = item.lossRate?.let {
                parseNonNegativeDecimal(it, "第 $order 项（$itemName）损耗率")
            } ?: defaultLoss

            // Material prices are always inflated by 1 + lossRate, and labor prices only when
            // lossAppliesToLabor is set. For example, a loss rate of 0.05 gives a factor of 1.05.
            val lossFactor = BigDecimal.ONE.add(lossRate)
            val adjustedLaborPrice = if (formula.lossAppliesToLabor) {
                laborUnitPrice.multiply(lossFactor)
            } else {
                laborUnitPrice
            }
            val adjustedMaterialPrice = materialUnitPrice.multiply(lossFactor)
            val lineUnitPrice = adjustedLaborPrice.add(adjustedMaterialPrice)
            val lineTotal = quantity.multiply(lineUnitPrice).setScale(scale, mode)
            val laborTotal = quantity.multiply(adjustedLaborPrice).setScale(scale, mode)
            val materialTotal = quantity.multiply(adjustedMaterialPrice).setScale(scale, mode)

            // The totals add already-rounded line values, so they match the sum of the printed
            // subtotals.
            totalDirect = totalDirect.add(lineTotal)
            totalLabor = totalLabor.add(laborTotal)
            totalMaterial = totalMaterial.add(materialTotal)
            QuoteLineResult(
                name = itemName,
                area = lineArea,
                quantity = normalizePlain(quantity),
                unit = lineUnit,
                laborUnitPrice = formatMoney(laborUnitPrice, scale),
                materialUnitPrice = formatMoney(materialUnitPrice, scale),
                lossRate = normalizePlain(lossRate),
                materialWithLossUnitPrice = adjustedMaterialPrice.setScale(scale, mode).toPlainString(),
                effectiveUnitPrice = lineUnitPrice.setScale(scale, mode).toPlainString(),
                laborSubtotal = laborTotal.toPlainString(),
                materialSubtotal = materialTotal.toPlainString(),
                lineSubtotal = lineTotal.toPlainString(),
            )
        }

        totalDirect = totalDirect.setScale(scale, mode)
        // The fee base is chosen by the formula. For example, LABOR_ONLY with a labor total of
        // 30.00 and a rate of 0.1 gives a fee of 3.00.
        val managementFeeBase = when (formula.managementFeeBase) {
            ManagementFeeBase.DIRECT_TOTAL -> totalDirect
            ManagementFeeBase.LABOR_ONLY -> totalLabor.setScale(scale, mode)
            ManagementFeeBase.MATERIAL_ONLY -> totalMaterial.setScale(scale, mode)
        }
        val managementFee = managementFeeBase.multiply(managementFeeRate).setScale(scale, mode)
        val subtotalBeforeDiscount = totalDirect.add(managementFee).setScale(scale, mode)
        // compareTo treats 1 and 1.0 as equal, so any representation of 1 skips the discount.
        // Otherwise, with direct 93.00, fee 3.00 and rate 0.9, discounting before the fee gives
        // 83.70 + 3.00 = 86.70, and discounting after it gives 96.00 × 0.9 = 86.40.
        val discountedTotal = if (discountRate.compareTo(BigDecimal.ONE) == 0) {
            subtotalBeforeDiscount
        } else if (formula.discountBeforeManagementFee) {
            totalDirect.multiply(discountRate).setScale(scale, mode).add(managementFee).setScale(scale, mode)
        } else {
            subtotalBeforeDiscount.multiply(discountRate).setScale(scale, mode)
        }
        // Tax is charged on the discounted total. A zero tax rate still yields a zero scaled to
        // the formula, such as 0.00 at scale 2.
        val taxAmount = if (taxRate.signum() == 0) {
            BigDecimal.ZERO.setScale(scale, mode)
        } else {
            discountedTotal.multiply(taxRate).setScale(scale, mode)
        }
        val grandTotal = discountedTotal.add(taxAmount).setScale(scale, mode)

        // Rates are shown trimmed of trailing zeros, except the discount, which keeps at least two
        // decimals. Money fields keep the rounded scale.
        return QuoteCalculationResult(
            formulaVersion = formula.formulaVersion,
            items = indexedLines,
            directTotal = totalDirect.toPlainString(),
            managementFeeRate = normalizePlain(managementFeeRate),
            managementFee = managementFee.toPlainString(),
            preDiscountTotal = subtotalBeforeDiscount.toPlainString(),
            discountRate = formatRate(discountRate),
            taxRate = normalizePlain(taxRate),
            taxAmount = taxAmount.toPlainString(),
            finalTotal = grandTotal.toPlainString(),
            note = input.note.trim(),
        )
    }

    /**
     * This adds a sign check on top of parseDecimal's format checks.
     */
    private fun parseNonNegativeDecimal(raw: String, fieldLabel: String): BigDecimal {
        val value = parseDecimal(raw, fieldLabel)
        if (value.signum() < 0) {
            throw AppError.Content("$fieldLabel 不能为负数")
        }
        return value
    }

    /**
     * The text is trimmed, must be non-empty and must match DECIMAL_PATTERN. For example, " 12.5 "
     * and ".5" are accepted, while "5.", "-1", "+1" and "1e3" are rejected.
     */
    private fun parseDecimal(raw: String, fieldLabel: String): BigDecimal {
        val text = raw.trim()
        if (text.isEmpty()) {
            throw AppError.Content("$fieldLabel 不能为空")
        }
        if (!DECIMAL_PATTERN.matches(text)) {
            throw AppError.Content("$fieldLabel 格式非法，仅允许数字小数：\"$text\"")
        }
        return try {
            BigDecimal(text)
        } catch (e: NumberFormatException) {
            // The original parse exception is kept as the cause and the label is attached.
            throw AppError.Content("${fieldLabel}数值无法解析：\"$text\"", e)
        }
    }

    /**
     * 去除多余的尾零，但保留整数显示（例如 12.00 -> 12）。
     */
    private fun normalizePlain(value: BigDecimal): String {
        // Any zero, whatever its scale, becomes "0". Other values drop trailing zeros: 12.50
        // becomes "12.5", and 1200 stays "1200" because toPlainString avoids exponent form.
        val stripped = value.stripTrailingZeros()
        return if (stripped.signum() == 0) "0" else stripped.toPlainString()
    }

    private fun formatMoney(value: BigDecimal, scale: Int): String {
        // Values with fewer decimals are padded without rounding, so 10 becomes "10.00" at scale
        // 2. Values with more decimals only lose trailing zeros, so 10.500 becomes "10.5" and
        // 10.125 stays "10.125".
        return if (value.scale() < scale) value.setScale(scale).toPlainString() else normalizePlain(value)
    }

    private fun formatRate(value: BigDecimal): String {
        // At least two decimals are shown: 1 becomes "1.00", 0.9 becomes "0.90", and 0.955 stays
        // "0.955".
        return if (value.scale() < 2) value.setScale(2).toPlainString() else normalizePlain(value)
    }

    companion object {
        /**
         * The pattern allows only unsigned digits with an optional fraction, or a fraction with a
         * leading dot. It has no exponent, sign or separators.
         */
        private val DECIMAL_PATTERN = Regex("""(?:\d+(?:\.\d+)?|\.\d+)""")
    }
}
