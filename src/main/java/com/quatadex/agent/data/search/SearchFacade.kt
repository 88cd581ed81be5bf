/*
 * Declares an empty interface with no members, which CjkTokenizer implements.
 */
package com.quatadex.agent.data.search

interface SearchFacade
