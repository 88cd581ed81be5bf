package com.quatadex.agent.quote

import kotlinx.serialization.Serializable

/** Base amount a management fee is computed on. */
@Serializable
enum class ManagementFeeBase {
    /** The direct total. */
    DIRECT_TOTAL,
    /** The material subtotal only. */
    MATERIAL_ONLY,
    /** The labor subtotal only. */
    LABOR_ONLY,
}
