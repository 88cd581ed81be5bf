package com.quatadex.agent.compaction

/**
 * Declares an empty compaction interface that has no members.
 */
interface CompactionFacade
