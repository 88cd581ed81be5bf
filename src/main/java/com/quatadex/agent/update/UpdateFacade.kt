/*
 * Empty interface that declares no members for implementers to provide.
 */
package com.quatadex.agent.update

interface UpdateFacade
