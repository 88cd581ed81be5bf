package com.quatadex.agent.inbox.ilink

/**
 * The iLink bot API as the rest of the app sees it; [ILinkApi] is its one implementation.
 */
interface ILinkFacade
