/*
 * Holds a config export's settings: by default no keys, no admin password hash and no passphrase
 * are included, and no password is reset.
 */
package com.quatadex.agent.core.settings

data class ConfigExportOptions(
    /** 是否导出密钥。 */
    val includeKeys: Boolean = false,
    /** 导出时使用的口令。 */
    val passphrase: String? = null,
    /** 是否携带管理后台登录密码 hash。 */
    val includeAdminPasswordHash: Boolean = false,
    /** 可直接指定新的管理后台登录密码。 */
    val newAdminPassword: String? = null,
    /** 是否重置管理后台登录密码。 */
    val resetAdminPassword: Boolean = false,
)
