package com.quatadex.agent.kb

/** Façade của KB layer. */
interface KbFacade
