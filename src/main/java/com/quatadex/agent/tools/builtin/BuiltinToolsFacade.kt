package com.quatadex.agent.tools.builtin

/** 内置工具门面的标记接口。 */
interface BuiltinToolsFacade
