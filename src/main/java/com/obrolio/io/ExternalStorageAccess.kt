/*
 * Resolves the app's folders inside the storage tree the user granted through a persisted URI
 * permission: the tree root, then "com.obrolio", "bin" and "upload", creating each missing level
 * when accessed. The getters are recomputed on every read, so each access lists directories again
 * and may create them.
 */
package com.obrolio.io

import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.obrolio.ObrolioLauncherApplication

object ExternalStorageAccess {

    private val internalStorageRoot: DocumentFile
        get() {
            // Uses the first persisted grant. With no grant held, the index access throws.
            val externalStorageUri = ObrolioLauncherApplication.getInstance().contentResolver.persistedUriPermissions[0].uri

            val externalStorage = DocumentFile.fromTreeUri(ObrolioLauncherApplication.getInstance().applicationContext, externalStorageUri)?: throw RuntimeException("no access to external storage")
            return externalStorage.findOrCreateChildDir("com.obrolio")
        }

    val downloadsFolder: DocumentFile
        get() {
            // Unlike the other folders, this wraps the app-specific external downloads directory.
            // The `!!` throws when that directory is unavailable.
            return DocumentFile.fromFile(ObrolioLauncherApplication.getInstance().applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!)
        }

    private val binFolder: DocumentFile
        get() {
            return internalStorageRoot.findOrCreateChildDir("bin")
        }

    val uploadFolder: DocumentFile
        get() {
            return binFolder.findOrCreateChildDir("upload")
        }



    /**
     * Returns the first child whose name matches, otherwise creates one. A null result from
     * createDirectory becomes a RuntimeException.
     */
    private fun DocumentFile.findOrCreateChildDir(name: String): DocumentFile {
        val dirs = this.listFiles().filter {
            it.name == name
        }
        return if (dirs.isEmpty()) {
            this.createDirectory(name).let {
                return@let it?: throw RuntimeException("can not create directory $name")
            }
        }
        else dirs.first()
    }
}
