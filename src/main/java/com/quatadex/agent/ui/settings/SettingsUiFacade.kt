/*
 * Marker interface with no members, so it declares no behavior itself.
 */
package com.quatadex.agent.ui.settings

interface SettingsUiFacade
