/*
 * Declares an empty interface with no members.
 */
package com.quatadex.agent.ui.inbox

interface InboxUiFacade
