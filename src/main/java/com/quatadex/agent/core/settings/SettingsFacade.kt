/*
 * Declares a member-less interface, so implementing it requires no methods.
 */
package com.quatadex.agent.core.settings

interface SettingsFacade
