/*
 * Empty interface with no members, so implementers owe no methods.
 */
package com.quatadex.agent.ui.chat

interface ChatUiFacade
