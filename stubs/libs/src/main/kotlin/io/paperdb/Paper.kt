// Stand-in for paperdb (io.paperdb.Paper): a small replacement written from the app's calls.
// Books are folders under <filesDir>/paper, one JSON file per key.
package io.paperdb

import android.content.Context
import java.io.File

object Paper {
    private const val DEFAULT_BOOK = "io.paperdb"
    private var root: File? = null

    @JvmStatic
    fun init(context: Context) {
        root = File(context.filesDir, "paper")
    }

    @JvmStatic
    fun book(): Book = book(DEFAULT_BOOK)

    @JvmStatic
    fun book(name: String): Book =
        Book(File(checkNotNull(root) { "Paper.init(context) was not called" }, Book.fileName(name)))
}
