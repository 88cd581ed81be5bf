package com.quatadex.agent.inbox.stage2

/**
 * Marker interface that declares no members of its own.
 */
interface Stage2Facade
