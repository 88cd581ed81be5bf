/*
 * Maps an InboxItemEntity onto the parameters of a one-row INSERT OR IGNORE into inbox_items.
 * createQuery gives the SQL with 21 placeholders, and bind copies the entity's fields into them by
 * position, so a constraint clash skips the row silently rather than throwing.
 */
package com.quatadex.agent.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.quatadex.agent.data.db.entity.InboxItemEntity

class InboxItemInsertAdapter: EntityInsertAdapter<InboxItemEntity>() {
  /**
   * Because of nullif(?, 0), an entity id of 0 reaches the table as NULL, which lets SQLite assign
   * the id when the key is an integer primary key. An id of 7 is kept as 7.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `inbox_items` (`id`,`source`,`external_id`,`session_id`,`client_id`,`attribution`,`suggested_client_id`,`msg_type`,`raw_text`,`media_path`,`media_sha256`,`media_meta_json`,`media_status`,`extract_status`,`extracted_text`,`stage`,`attempts`,`next_attempt_at`,`last_error_class`,`source_time`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Index n here must name the n-th column of the insert list, so inserting a column in the middle
   * shifts every later index.
   */
  protected override fun bind(statement: SQLiteStatement, entity: InboxItemEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.source)
    statement.bindText(3, entity.externalId)
    statement.bindText(4, entity.sessionId)
    // Nullable fields are split by hand because bindLong and bindText take only non-null values;
    // null becomes SQL NULL.
    val _tmpClientId: Long? = entity.clientId
    if (_tmpClientId == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpClientId)
    }
    statement.bindText(6, entity.attribution)
    val _tmpSuggestedClientId: Long? = entity.suggestedClientId
    if (_tmpSuggestedClientId == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpSuggestedClientId)
    }
    statement.bindText(8, entity.msgType)
    val _tmpRawText: String? = entity.rawText
    if (_tmpRawText == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpRawText)
    }
    val _tmpMediaPath: String? = entity.mediaPath
    if (_tmpMediaPath == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpMediaPath)
    }
    val _tmpMediaSha256: String? = entity.mediaSha256
    if (_tmpMediaSha256 == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpMediaSha256)
    }
    val _tmpMediaMetaJson: String? = entity.mediaMetaJson
    if (_tmpMediaMetaJson == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpMediaMetaJson)
    }
    statement.bindText(13, entity.mediaStatus)
    statement.bindText(14, entity.extractStatus)
    val _tmpExtractedText: String? = entity.extractedText
    if (_tmpExtractedText == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpExtractedText)
    }
    statement.bindText(16, entity.stage)
    // The Int attempts is widened and bound through bindLong.
    statement.bindLong(17, entity.attempts.toLong())
    statement.bindLong(18, entity.nextAttemptAt)
    val _tmpLastErrorClass: String? = entity.lastErrorClass
    if (_tmpLastErrorClass == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpLastErrorClass)
    }
    statement.bindLong(20, entity.sourceTime)
    statement.bindLong(21, entity.createdAt)
  }
}
