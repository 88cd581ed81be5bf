/*
 * Declares LogFacade as an interface with no members at all.
 */
package com.quatadex.agent.core.log

interface LogFacade {
}
