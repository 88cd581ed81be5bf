package com.quatadex.agent.inbox.saf

/**
 * SAF abstraction.
 */
interface SafFacade
