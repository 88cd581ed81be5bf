/*
 * An empty interface for the drawer UI; implementers need no members.
 */
package com.quatadex.agent.ui.drawer

interface DrawerUiFacade
