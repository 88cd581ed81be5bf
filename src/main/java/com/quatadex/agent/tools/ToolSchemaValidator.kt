/*
 * Keeps a client_id field out of tool schemas and tool arguments, and checks arguments against a
 * small subset of JSON Schema. Schemas are scanned recursively through properties, required,
 * nested schema keywords and combinators. Arguments are scanned through every object key at any
 * depth. validateArguments runs both client_id checks, then required fields, then top-level types,
 * and returns the first error message or null. validateNoClientId throws instead of returning a
 * message.
 */
package com.quatadex.agent.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object ToolSchemaValidator {

    /**
     * Compared ignoring case everywhere, so keys such as "Client_ID" are caught too.
     */
    private const val FORBIDDEN_CLIENT_ID = "client_id"

    fun validateNoClientId(toolName: String, schema: JsonObject) {
        if (containsClientIdInSchema(schema)) {
            throw IllegalArgumentException(
                "Tool '$toolName' parameter schema must not define '$FORBIDDEN_CLIENT_ID' " +
                    "(scope is injected by ToolExecutor)"
            )
        }
    }

    /**
     * Descends through objects and arrays alike, so {"a":[{"CLIENT_ID":1}]} returns true.
     * Primitives and JSON null never match.
     */
    fun hasForbiddenClientIdArg(args: JsonElement): Boolean {
        return when (args) {
            is JsonObject -> {
                if (args.isEmpty()) return false
                args.entries.any { (key, value) ->
                    key.equals(FORBIDDEN_CLIENT_ID, ignoreCase = true) ||
                        hasForbiddenClientIdArg(value)
                }
            }
            is JsonArray -> {
                if (args.isEmpty()) return false
                args.any { hasForbiddenClientIdArg(it) }
            }
            else -> false
        }
    }

    /**
     * Lightweight JSON Schema validation for tool arguments.
     * @return null if valid, or an error message describing the violation.
     */
    fun validateArguments(tool: Tool, args: JsonObject): String? {
        // The schema is checked before the arguments, so a schema that defines the field fails
        // even for valid arguments.
        if (containsClientIdInSchema(tool.parameters)) {
            return "安全策略拒绝：工具 '${tool.name}' 的参数定义包含禁止字段 '$FORBIDDEN_CLIENT_ID'"
        }

        if (hasForbiddenClientIdArg(args)) {
            return "安全策略拒绝：工具调用参数禁止包含 '$FORBIDDEN_CLIENT_ID'，客户作用域由系统注入"
        }

        // A required list that is absent or not an array means nothing is required. Entries that
        // are not primitives with content are dropped.
        val required = (tool.parameters["required"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .orEmpty()
        val missing = required.filter { key ->
            val value = args[key]
            // An explicit JSON null counts as missing, the same as an absent key.
            value == null || value is JsonNull
        }
        if (missing.isNotEmpty()) {
            return "工具 '${tool.name}' 缺少必填参数：${missing.joinToString(", ")}"
        }

        // Without a properties object no types are checked and the arguments pass.
        val properties = tool.parameters["properties"] as? JsonObject ?: return null
        // Only top-level values are type-checked. Keys not in properties, property schemas without
        // a single string type (a type array, for example), and null values are skipped.
        for ((key, value) in args) {
            if (value is JsonNull) continue
            val propSchema = properties[key] as? JsonObject ?: continue
            val expectedType = (propSchema["type"] as? JsonPrimitive)?.contentOrNull ?: continue
            if (!matchesSchemaType(value, expectedType)) {
                return "工具 '${tool.name}' 参数 '$key' 类型错误，期望 $expectedType"
            }
        }

        return null
    }

    private fun containsClientIdInSchema(element: JsonElement): Boolean {
        return when (element) {
            is JsonObject -> {
                val properties = element["properties"] as? JsonObject
                if (properties != null) {
                    for ((key, value) in properties) {
                        if (key.equals(FORBIDDEN_CLIENT_ID, ignoreCase = true)) return true
                        if (containsClientIdInSchema(value)) return true
                    }
                }
                val required = element["required"] as? JsonArray
                if (required != null) {
                    for (entry in required) {
                        val name = (entry as? JsonPrimitive)?.contentOrNull ?: continue
                        if (name.equals(FORBIDDEN_CLIENT_ID, ignoreCase = true)) return true
                    }
                }
                // The value under each of these keys goes through the same recursion, whether it
                // is an object or an array.
                for (nested in listOf("items", "additionalProperties", "\$defs", "definitions")) {
                    element[nested]?.let { child ->
                        if (containsClientIdInSchema(child)) return true
                    }
                }
                for (combinator in listOf("allOf", "anyOf", "oneOf")) {
                    (element[combinator] as? JsonArray)?.forEach { child ->
                        if (containsClientIdInSchema(child)) return true
                    }
                }
                false
            }
            is JsonArray -> element.any { containsClientIdInSchema(it) }
            else -> false
        }
    }

    /**
     * Type names are matched ignoring case, and unknown names accept any value. Quoted values fail
     * every non-string type, so "5" is not a number. Integer uses Long parsing, so 3 passes and
     * 3.0 does not.
     */
    private fun matchesSchemaType(value: JsonElement, expectedType: String): Boolean {
        return when (expectedType.lowercase()) {
            "string" -> value is JsonPrimitive && value.isString
            "number" -> value is JsonPrimitive && !value.isString && value.doubleOrNull != null
            "integer" -> value is JsonPrimitive && !value.isString && value.longOrNull != null
            "boolean" -> value is JsonPrimitive && !value.isString && value.booleanOrNull != null
            "object" -> value is JsonObject
            "array" -> value is JsonArray
            else -> true
        }
    }
}
