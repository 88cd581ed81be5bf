package com.quatadex.agent.tools

import com.quatadex.agent.llm.dto.ToolDefinition

/**
 * Thread-safe registry of available [Tool]s. Pre-seeded with an initial set
 * and may be extended at runtime via [register] / [registerAll].
 */
class ToolRegistry(initialTools: Collection<Tool> = emptyList()) {

    private val lock = Any()
    /**
     * Insertion order keeps listTools and listDefinitions in registration order.
     */
    private val tools = LinkedHashMap<String, Tool>()

    init {
        initialTools.forEach { register(it) }
    }

    /** Registers [tool]. Throws if a tool with the same name is already present. */
    fun register(tool: Tool) {
        val trimmedName = tool.name.trim()
        require(trimmedName.isNotEmpty()) { "Tool name must not be blank" }
        // The schema check runs before locking, so a rejected tool never enters the map.
        ToolSchemaValidator.validateNoClientId(trimmedName, tool.parameters)
        synchronized(lock) {
            // The key is the trimmed name, so names that differ only in surrounding spaces count
            // as duplicates.
            require(tools[trimmedName] == null) { "Tool '$trimmedName' is already registered" }
            tools[trimmedName] = tool
        }
    }

    /** Registers all of [newTools]. Same uniqueness rule as [register]. */
    fun registerAll(newTools: Iterable<Tool>) {
        // This is not atomic: tools registered before a failing one stay registered.
        newTools.forEach { register(it) }
    }

    /** Returns the tool registered under [name], or null. */
    fun find(name: String): Tool? = synchronized(lock) { tools[name] }

    /** Returns a snapshot of currently registered tools. */
    fun listTools(): List<Tool> = synchronized(lock) { tools.values.toList() }

    /** Returns a [ToolDefinition] for each registered tool. */
    fun listDefinitions(): List<ToolDefinition> = synchronized(lock) {
        tools.values.map { tool ->
            ToolDefinition(
                name = tool.name,
                description = tool.description,
                parameters = tool.parameters,
            )
        }
    }
}
