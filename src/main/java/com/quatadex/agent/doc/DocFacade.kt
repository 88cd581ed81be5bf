/*
 * Declares DocFacade as an interface with no members to implement.
 */
package com.quatadex.agent.doc

interface DocFacade
