/*
 * Extracts the text of every kept cell from an .xlsx workbook, starting either from a stream that
 * is copied to a temporary file or from a file already on disk. parseFile opens the zip, enforces
 * limits on entry count and sizes, and holds only the shared-strings table, the workbook, the
 * workbook relationships and the worksheet XML in memory. parseExtractedEntries then fixes the
 * sheet order, decodes shared strings and runs parseWorksheet on at most maxSheets sheets, each
 * capped at maxRowsPerSheet non-blank rows. All XML goes through parseXml with SAX handlers whose
 * state lives in anonymous DefaultHandler objects. Limit breaches and parse failures surface as
 * AppError.Content.
 */
package com.quatadex.agent.doc

import com.quatadex.agent.core.common.AppError
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.util.zip.ZipFile
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

object XlsxReader {
  /**
   * Byte limits apply to the raw stream, to each extracted entry and to the running sum of
   * uncompressed sizes. The entry-count limit also counts directory entries.
   */
  private const val MAX_STREAM_FILE_BYTES = 48L * 1024 * 1024
  private const val MAX_ZIP_ENTRIES = 10_000
  private const val MAX_ENTRY_BYTES = 12 * 1024 * 1024
  private const val MAX_TOTAL_UNCOMPRESSED_BYTES = 48L * 1024 * 1024
  const val DEFAULT_MAX_SHEETS = 10
  const val DEFAULT_MAX_ROWS_PER_SHEET = 300
  // Highest column count a worksheet can have (column "XFD").
  private const val MAX_COLUMN_COUNT = 16_384

  fun parseZipStream(
    input: InputStream,
    fileName: String = "workbook.xlsx",
    maxRowsPerSheet: Int = DEFAULT_MAX_ROWS_PER_SHEET,
    maxSheets: Int = DEFAULT_MAX_SHEETS,
  ): XlsxDocumentData {
    // The stream is copied to a temporary file so it can be opened as a ZipFile.
    val tempFile = Files.createTempFile("xlsx_reader_", "").toFile()
    // The finally block deletes the temporary file whether parsing succeeds or throws, including
    // when the copy stops partway.
    try {
      FileOutputStream(tempFile).use { out ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // The byte count grows as data is copied, so an oversized stream is rejected as soon as it
        // passes MAX_STREAM_FILE_BYTES, without reading the rest.
        var totalRead = 0L
        while (true) {
          val read = input.read(buffer)
          if (read <= 0) break
          totalRead += read
          if (totalRead > MAX_STREAM_FILE_BYTES) {
            throw AppError.Content("Excel 文件体积超出安全限制：${fileName}")
          }
          out.write(buffer, 0, read)
        }
      }
      // An empty stream produces a zero-length temp file, which parseFile rejects with its
      // "missing or empty" error.
      return parseFile(
        file = tempFile,
        maxRowsPerSheet = maxRowsPerSheet,
        maxSheets = maxSheets,
      )
    } catch (appError: AppError) {
      // AppError is rethrown unchanged so that limit errors keep their own message instead of
      // being wrapped by the generic catch below.
      throw appError
    } catch (t: Throwable) {
      throw AppError.Content("无法解压 Excel 文件：$fileName", t)
    } finally {
      tempFile.delete()
    }
  }

  fun parseFile(
    file: File,
    maxRowsPerSheet: Int = DEFAULT_MAX_ROWS_PER_SHEET,
    maxSheets: Int = DEFAULT_MAX_SHEETS,
  ): XlsxDocumentData {
    // Missing files, non-regular files and zero-length files are rejected before the zip is
    // opened.
    if (!file.exists() || !file.isFile || file.length() <= 0L) {
      throw AppError.Content("Excel 文件不存在或为空：${file.name}")
    }
    // Zero or negative limits become 1, so at least one sheet and one row can always be read.
    val safeMaxRowsPerSheet = maxRowsPerSheet.coerceAtLeast(1)
    val safeMaxSheets = maxSheets.coerceAtLeast(1)
    // Keys are normalized paths in zip order. A later entry with the same normalized name replaces
    // an earlier one.
    val entries = LinkedHashMap<String, ByteArray>()
    try {
      ZipFile(file).use { zipFile ->
        var processedEntries = 0
        var totalUncompressed = 0L
        val enumeration = zipFile.entries()
        while (enumeration.hasMoreElements()) {
          val entry = enumeration.nextElement()
          // The counter goes up before the directory check, so directories count toward
          // MAX_ZIP_ENTRIES.
          processedEntries += 1
          if (processedEntries > MAX_ZIP_ENTRIES) {
            throw AppError.Content("Excel 压缩条目数量超出安全限制：${file.name}")
          }
          if (entry.isDirectory) {
            continue
          }
          // entry.size is -1 when the zip does not record it. Such entries skip these
          // declared-size checks and are measured after reading.
          val declared = entry.size
          if (declared > MAX_ENTRY_BYTES) {
            throw AppError.Content("Excel 内部 XML 超出安全大小限制：${entry.name}")
          }
          // Entries with an unknown size are counted after reading.
          if (declared > 0L) {
            totalUncompressed += declared
            if (totalUncompressed > MAX_TOTAL_UNCOMPRESSED_BYTES) {
              throw AppError.Content("Excel 解压后总体积超出安全限制：${file.name}")
            }
          }
          // Backslashes become slashes and leading slashes are dropped, so "/xl/workbook.xml"
          // matches "xl/workbook.xml". Entries other than the four kinds below, such as styles or
          // images, are never decompressed.
          val normalizedName = entry.name.replace('\\', '/').trimStart('/')
          if (normalizedName !in setOf("xl/sharedStrings.xml", "xl/workbook.xml", "xl/_rels/workbook.xml.rels") &&
            !(normalizedName.startsWith("xl/worksheets/") && normalizedName.endsWith(".xml"))
          ) {
            continue
          }
          zipFile.getInputStream(entry).use { stream ->
            val bytes = readBoundedEntry(stream, normalizedName)
            if (declared <= 0L) {
              totalUncompressed += bytes.size
              if (totalUncompressed > MAX_TOTAL_UNCOMPRESSED_BYTES) {
                throw AppError.Content("Excel 解压后总体积超出安全限制：${file.name}")
              }
            }
            entries[normalizedName] = bytes
          }
        }
      }
    } catch (appError: AppError) {
      throw appError
    } catch (t: Throwable) {
      throw AppError.Content("无法解压 Excel 文件：${file.name}", t)
    }
    // From here on, parsing works on the in-memory bytes, after the ZipFile has been closed.
    return parseExtractedEntries(
      entries = entries,
      fileName = file.name,
      maxRowsPerSheet = safeMaxRowsPerSheet,
      maxSheets = safeMaxSheets,
    )
  }

  private fun parseExtractedEntries(
    entries: Map<String, ByteArray>,
    fileName: String,
    maxRowsPerSheet: Int,
    maxSheets: Int,
  ): XlsxDocumentData {
    if (entries.isEmpty()) {
      throw AppError.Content("Excel 文件无有效工作表内容：$fileName")
    }

    // Without a shared-strings part the list is empty, so every "s" cell resolves to empty text.
    val sharedStrings = entries["xl/sharedStrings.xml"]
      ?.let { parseSharedStrings(it) }
      .orEmpty()
    // For example, with 12 sheets and maxSheets 10, the first 10 in resolved order are kept. The
    // rest are dropped without any flag, unlike rows.
    val orderedSheets = resolveOrderedSheets(entries).take(maxSheets)
    if (orderedSheets.isEmpty()) {
      throw AppError.Content("Excel 文件未找到工作表 XML：$fileName")
    }

    val sheets = orderedSheets.map { (entryPath, sheetName) ->
      val xmlBytes = entries[entryPath]
        ?: throw AppError.Content("工作表缺失：$entryPath")
      parseWorksheet(
        sheetName = sheetName,
        xmlBytes = xmlBytes,
        sharedStrings = sharedStrings,
        maxRows = maxRowsPerSheet,
      )
    }
    return XlsxDocumentData(sheets)
  }

  private fun readBoundedEntry(input: InputStream, name: String): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    // total can go at most one buffer past MAX_ENTRY_BYTES before the check throws, so the Int
    // cannot overflow.
    var total = 0
    while (true) {
      val read = input.read(buffer)
      if (read <= 0) break
      total += read
      if (total > MAX_ENTRY_BYTES) {
        throw AppError.Content("Excel 内部 XML 超出安全大小限制：$name")
      }
      output.write(buffer, 0, read)
    }
    return output.toByteArray()
  }

  // Returns (entry path, sheet name) pairs in workbook order, falling back to numbered worksheet files.
  private fun resolveOrderedSheets(entries: Map<String, ByteArray>): List<Pair<String, String>> {
    val workbookXml = entries["xl/workbook.xml"]
    val relsXml = entries["xl/_rels/workbook.xml.rels"]
    // Workbook order is used only when both parts were extracted and at least one sheet resolves
    // to an extracted entry.
    if (workbookXml != null && relsXml != null) {
      val relMap = parseWorkbookRels(relsXml)
      // A relationship target such as "worksheets/sheet2.xml" becomes "xl/worksheets/sheet2.xml".
      // A sheet whose rId is unknown, or whose target was not extracted, is dropped.
      val ordered = parseWorkbookSheets(workbookXml).mapNotNull { (name, rid) ->
        relMap[rid]
          ?.replace('\\', '/')
          ?.trimStart('/')
          ?.let { if (it.startsWith("xl/")) it else "xl/$it" }
          ?.takeIf { it in entries }
          ?.let { it to name }
      }
      if (ordered.isNotEmpty()) return ordered
    }
    // In the fallback, "sheet2.xml" sorts before "sheet10.xml" by number. Paths without a trailing
    // number go last and keep their map order, because sortedBy is stable. Names are positional
    // ("Sheet1", "Sheet2", …), not the workbook's names.
    return entries.keys
      .filter { it.startsWith("xl/worksheets/") && it.endsWith(".xml") }
      .sortedBy { path ->
        SHEET_NUMBER_REGEX.find(path)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: Int.MAX_VALUE
      }
      .mapIndexed { index, path -> path to "Sheet${index + 1}" }
  }

  private fun parseWorkbookRels(bytes: ByteArray): Map<String, String> {
    val rels = LinkedHashMap<String, String>()
    parseXml(
      bytes,
      object : DefaultHandler() {
        override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes?) {
          // Relationships lacking a non-empty Id or Target are ignored. A repeated Id keeps its
          // last Target.
          if (tagName(localName, qName) != "Relationship" || attrs == null) return
          val id = attrs.getValue("Id")?.trim().orEmpty()
          val target = attrs.getValue("Target")?.trim().orEmpty()
          if (id.isNotEmpty() && target.isNotEmpty()) {
            rels[id] = target
          }
        }
      },
    )
    return rels
  }

  private fun parseWorkbookSheets(bytes: ByteArray): List<Pair<String, String>> {
    val sheets = ArrayList<Pair<String, String>>()
    parseXml(
      bytes,
      object : DefaultHandler() {
        override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes?) {
          if (tagName(localName, qName) != "sheet" || attrs == null) return
          val name = attrs.getValue("name")?.trim().orEmpty()
          // Because the parser is not namespace aware, the qualified name "r:id" is tried first
          // and the namespace-URI lookup is the fallback. Sheets missing a name or an id are
          // skipped.
          val relId = attrs.getValue("r:id")
            ?.trim()
            ?: attrs.getValue("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")?.trim()
            ?: ""
          if (name.isNotEmpty() && relId.isNotBlank()) {
            sheets += name to relId
          }
        }
      },
    )
    return sheets
  }

  private fun parseSharedStrings(bytes: ByteArray): List<String> {
    val strings = ArrayList<String>()
    parseXml(
      bytes,
      object : DefaultHandler() {
        // itemBuf collects the current si. Every t inside it is concatenated, so rich-text runs
        // <t>ab</t><t>c</t> give "abc".
        private val itemBuf = StringBuilder()
        private var inSi = false
        private var inText = false

        override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes?) {
          when (tagName(localName, qName)) {
            "si" -> {
              inSi = true
              itemBuf.clear()
            }
            "t" -> if (inSi) inText = true
          }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
          if (inSi && inText) itemBuf.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
          when (tagName(localName, qName)) {
            "t" -> inText = false
            "si" -> {
              // A string's position in the list equals its si position, which is the number "s"
              // cells refer to. An si with no t adds "".
              strings += itemBuf.toString()
              inSi = false
            }
          }
        }
      },
    )
    return strings
  }

  private fun parseWorksheet(
    sheetName: String,
    xmlBytes: ByteArray,
    sharedStrings: List<String>,
    maxRows: Int,
  ): XlsxSheetData {
    val parsedRows = ArrayList<List<String>>()
    var truncated = false
    parseXml(
      xmlBytes,
      object : DefaultHandler() {
        // State covers one row at a time. inRow stays false for rows past the limit, so their
        // cells are ignored. currentRowCells maps a zero-based column to its text.
        private var inRow = false
        private var inCell = false
        private var inValue = false
        private var inInlineText = false
        private var currentColIndex = -1
        private var cellType = ""
        private var currentRowCells = LinkedHashMap<Int, String>()
        private val valueBuf = StringBuilder()
        private val inlineBuf = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes?) {
          when (tagName(localName, qName)) {
            "row" -> {
              // Once maxRows rows are kept, each further row element sets truncated. truncated
              // becomes true only if a row actually follows the limit, and blank rows never count
              // toward it.
              if (parsedRows.size >= maxRows) {
                truncated = true
                inRow = false
                return
              }
              inRow = true
              currentRowCells = LinkedHashMap()
              // Resetting to -1 puts the first reference-less cell of a row in column 0.
              currentColIndex = -1
            }
            "c" -> {
              if (!inRow) return
              inCell = true
              cellType = attrs?.getValue("t")?.trim().orEmpty()
              val ref = attrs?.getValue("r")?.trim().orEmpty()
              // Cells without a usable reference take the next column.
              currentColIndex = parseColumnIndexFromRef(ref) ?: (currentColIndex + 1)
              valueBuf.clear()
              inlineBuf.clear()
            }
            "v" -> if (inCell) {
              inValue = true
              valueBuf.clear()
            }
            "t" -> if (inCell && cellType == "inlineStr") {
              inInlineText = true
            }
          }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
          when {
            inValue -> valueBuf.append(ch, start, length)
            inInlineText -> inlineBuf.append(ch, start, length)
          }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
          when (tagName(localName, qName)) {
            "v" -> inValue = false
            "t" -> inInlineText = false
            "c" -> {
              if (inRow && inCell) {
                // An "s" cell with v "3" yields sharedStrings[3]; a non-numeric or out-of-range
                // index yields "". A "b" cell maps "1" to "TRUE". Any other type keeps the raw,
                // untrimmed v text.
                val cellValue = when (cellType) {
                  "s" -> valueBuf.toString().trim().toIntOrNull()?.let { idx ->
                    if (idx in sharedStrings.indices) sharedStrings[idx] else ""
                  }.orEmpty()
                  "inlineStr" -> inlineBuf.toString()
                  "b" -> when (valueBuf.toString().trim()) {
                    "1" -> "TRUE"
                    "0" -> "FALSE"
                    else -> valueBuf.toString()
                  }
                  else -> valueBuf.toString()
                }
                val index = currentColIndex
                // Indexes outside 0..16383 are dropped. Parsed references never exceed 16383, but
                // the next-column increments can.
                if (index in 0 until MAX_COLUMN_COUNT) {
                  currentRowCells[index] = cellValue
                }
              }
              inCell = false
            }
            "row" -> {
              if (inRow) {
                val maxCol = currentRowCells.keys.maxOrNull()
                if (maxCol != null) {
                  // Gaps between cells are filled with empty strings; fully blank rows are skipped.
                  val rowValues = (0..maxCol).map { col -> currentRowCells[col].orEmpty() }
                  if (rowValues.any { it.isNotBlank() }) {
                    parsedRows += rowValues
                  }
                }
              }
              inRow = false
            }
          }
        }
      },
    )
    return XlsxSheetData(
      sheetName,
      parsedRows,
      truncated,
    )
  }

  /**
   * Captures the trailing number, e.g. 12 from "xl/worksheets/sheet12.xml".
   */
  private val SHEET_NUMBER_REGEX = Regex("(\\d+)\\.xml$")

  // Converts the leading column letters of a cell reference (e.g. "AB12") into a zero-based column index.
  internal fun parseColumnIndexFromRef(cellRef: String): Int? {
    if (cellRef.isEmpty()) return null
    var index = 0
    var hasLetters = false
    // The loop stops at the first non-letter, so the row digits are ignored.
    for (ch in cellRef) {
      val upper = when {
        ch in 'A'..'Z' -> ch
        ch in 'a'..'z' -> ch.uppercaseChar()
        else -> break
      }
      hasLetters = true
      // This is base 26 with A=1. For "AB12", A gives 1 and B gives 1*26+2=28, so the result is
      // 27. "XFD" runs 24, 630, 16384 and returns 16383.
      index = index * 26 + (upper - 'A' + 1)
      // Checking after every letter keeps long inputs from overflowing. "XFE" reaches 16385 and
      // returns null.
      if (index > MAX_COLUMN_COUNT) return null
    }
    // A reference with no leading letter, such as "12", returns null, and the caller falls back to
    // the next column.
    return if (hasLetters && index > 0) index - 1 else null
  }

  private fun parseXml(bytes: ByteArray, handler: DefaultHandler) {
    // Each call builds a new factory. Every setFeature sits in runCatching, so a parser that
    // rejects one feature still parses.
    val factory = SAXParserFactory.newInstance().apply {
      isNamespaceAware = false
      runCatching { setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
      runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
      runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
      runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
    }
    factory.newSAXParser().parse(InputSource(ByteArrayInputStream(bytes)), handler)
  }

  private fun tagName(localName: String?, qName: String?): String {
    // With namespace awareness off, localName is usually empty and the prefixed qName is used, so
    // "x:row" becomes "row".
    val raw = localName.orEmpty().ifEmpty { qName.orEmpty() }
    val colonIndex = raw.lastIndexOf(':')
    return if (colonIndex >= 0) raw.substring(colonIndex + 1) else raw
  }
}
