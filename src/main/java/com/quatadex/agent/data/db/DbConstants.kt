/*
 * Holds the string values stored in the database's text columns, grouped by the kind of value each
 * column holds, so that code writing and comparing rows uses one spelling. Values are lowercase
 * snake_case. Rows already on disk keep whatever string was written, so changing a constant's
 * value would stop it from matching those rows.
 */
package com.quatadex.agent.data.db

/** 数据库中使用的字符串枚举常量。 */
object DbConstants {
    /**
     * USER and SYSTEM here share their strings with MemoryActor.USER and MemoryActor.SYSTEM. A
     * value only has meaning together with the column it was read from.
     */
    object MessageRole {
        const val USER = "user"
        const val ASSISTANT = "assistant"
        const val TOOL = "tool"
        const val SYSTEM = "system"
    }

    object MessageStatus {
        const val STREAMING = "streaming"
        const val COMPLETE = "complete"
        const val INTERRUPTED = "interrupted"
        /**
         * LegacyRelayErrorCleanup writes 'assistant' and 'error' as literals in its SQL. Renaming
         * MessageRole.ASSISTANT or this constant would make its predicate miss the rows it is
         * meant to shorten.
         */
        const val ERROR = "error"
    }

    object ClientStatus {
        const val IN_PROGRESS = "in_progress"
        const val FOLLOWING = "following"
        const val COMPLETED = "completed"
        const val LOST = "lost"
    }

    object MemoryKind {
        const val CLIENT_PROFILE = "client_profile"
        const val PROGRESS = "progress"
        const val COMMITMENT = "commitment"
        const val OWNER_STYLE = "owner_style"
        const val COMPANY_RULE = "company_rule"
        const val DOMAIN_EXPERIENCE = "domain_experience"
    }

    object MemoryScope {
        const val CLIENT = "client"
        const val GLOBAL = "global"
    }

    object MemoryStatus {
        const val ACTIVE = "active"
        const val ARCHIVED = "archived"
        const val SUPERSEDED = "superseded"
        const val DELETED = "deleted"
    }

    object Confidence {
        const val USER_CONFIRMED = "user_confirmed"
        const val USER_EXPLICIT = "user_explicit"
        const val AGENT_INFERRED = "agent_inferred"
        const val KB_DERIVED = "kb_derived"
    }

    object MemoryActor {
        const val USER = "user"
        const val INBOX = "inbox"
        const val MEMORY_EXTRACTOR = "memory_extractor"
        const val MAIN_AGENT = "main_agent"
        const val SYSTEM = "system"
    }

    object ILinkSessionState {
        const val OK = "ok"
        const val EXPIRED = "expired"
        const val UNBOUND = "unbound"
    }

    object InboxSourceType {
        const val WECHAT_ILINK = "wechat_ilink"
        const val ANDROID_SHARE = "android_share"
        const val LOCAL_SAF = "local_saf"
    }

    object InboxMsgType {
        const val TEXT = "text"
        const val IMAGE = "image"
        const val FILE = "file"
        const val VOICE = "voice"
        const val VIDEO = "video"
        const val UNSUPPORTED = "unsupported"
    }

    object InboxAttribution {
        const val EXPLICIT = "explicit"
        const val NONE = "none"
    }

    /**
     * ARCHIVED also appears in MemoryStatus, and FAILED recurs in InboxExtractStatus and
     * InboxMediaStatus, so filters must name the right column rather than rely on the string
     * alone.
     */
    object InboxStage {
        const val RECEIVED = "received"
        const val EXTRACTED = "extracted"
        const val ARCHIVED = "archived"
        const val NEEDS_CLIENT = "needs_client"
        const val FAILED = "failed"
    }

    object InboxExtractStatus {
        const val PENDING = "pending"
        const val DONE = "done"
        const val FAILED = "failed"
    }

    object InboxMediaStatus {
        const val NONE = "none"
        const val PENDING = "pending"
        const val READY = "ready"
        const val EXPIRED = "expired"
        const val FAILED = "failed"
    }

    object FactConflictStatus {
        const val OPEN = "open"
        const val ACCEPTED = "accepted"
        const val REJECTED = "rejected"
    }
}
