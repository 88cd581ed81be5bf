/*
 * Marker interface with no members to implement.
 */
package com.quatadex.agent.ui.admin

interface AdminUiFacade
