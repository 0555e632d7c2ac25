/*
 * Extends SQLiteOpenHelper only to name the database file and its version; the content comes from
 * copying a bundled asset over the app's database file. onCreate and onUpgrade build nothing. If
 * the helper opens a missing file first, it leaves an empty database stamped with version 1, which
 * updateDatabase then keeps, so updateDatabase has to run first.
 */
package util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.FileOutputStream
import java.io.IOException

/** The stories database, bundled in assets as DB_NAME. */
class DatabaseHelper(private val context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        const val DB_NAME = "stories.db"
        /** The bundled file's user_version. */
        const val DB_VERSION = 1
    }

    /** Copies the bundled database when the app's copy is missing or older than DB_VERSION. */
    @Throws(IOException::class)
    fun updateDatabase() {
        val file = context.getDatabasePath(DB_NAME)
        // Reads user_version from the existing copy. A copy at version 0 is overwritten, while one
        // at 1 or above is kept.
        if (file.exists() && SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
                .use { it.version } >= DB_VERSION) return
        file.parentFile?.mkdirs()
        context.assets.open(DB_NAME).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
