package com.quatadex.agent.core.storage

/**
 * 备份内容超出容量上限时抛出。
 */
class BackupCapacityExceededException(message: String) : IllegalArgumentException(message)
