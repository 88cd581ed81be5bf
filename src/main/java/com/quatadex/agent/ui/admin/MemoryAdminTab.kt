/*
 * Names the three tabs the memory admin screen can switch between.
 */
package com.quatadex.agent.ui.admin

enum class MemoryAdminTab { MEMORIES, FACTS, OPS }
