package com.quatadex.agent.core.security

/**
 * 敏感值存储抽象，按键名（[SecretKeys] 常量等）读写。
 */
interface SecretStore {
    /** 保存或覆盖密钥。 */
    fun put(
        key: String,
        value: String,
    )

    /** 返回密钥明文；密钥不存在则返回 null。 */
    fun get(key: String): String?

    /** 删除密钥。 */
    fun remove(key: String)
}
