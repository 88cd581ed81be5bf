package com.quatadex.agent.kb

/** Một entry trong listing (file hoặc directory). */
data class KbDirEntry(
    val name: String,            // tên không kèm path (vd "Invoice_2024.pdf")
    val relativePath: String,    // path tương đối root KB (vd "files/Invoice_2024.pdf")
    val isDirectory: Boolean,
    val sizeBytes: Long = 0L,
)
