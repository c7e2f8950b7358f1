/*
 * Gathers the app's file work in one singleton: UTF-8 text reads and writes, a one-time copy of
 * the old external app folder into the app's folders, copying user-uploaded apps from the granted
 * storage tree into internal storage, zipping, share URIs and the system save-file picker. Most
 * methods stand alone and share no state beyond TAG. Locations come from AppFolders and
 * ExternalStorageAccess. copyUploadedApps walks the upload folder and hands each entry to the
 * recursive copyDocument, which copies a whole tree.
 */
package com.obrolio.io

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.io.exceptions.NotDirectoryException
import com.obrolio.logging.Logger
import com.obrolio.utils.AppUtils
import com.obrolio.utils.Preferences
import com.obrolio.utils.ZipArchiver
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.io.filefilter.FileFilterUtils

object AppFileManager {
    /**
     * Log tag passed to every Logger call in the upload copy methods.
     */
    private val TAG = AppFileManager::class.java.simpleName

    /**
     * Writes [data] into [file] after its current content. If [appendNewLine] is true, writes a new line feed before writing the [data].
     * Uses [org.apache.commons.io.IOUtils] to handle written text encoding.
     */
    @Throws(FileNotFoundException::class)
    fun appendText(
        file: File,
        data: String,
        appendNewLine: Boolean,
    ) {
        // A missing file throws FileNotFoundException here, before anything is written, so this
        // method never creates the file.
        val inputStream = FileInputStream(file)

        // The whole current content is read into memory first, because the output stream opened
        // below empties the file.
        val existingText =
            inputStream.bufferedReader().use {
                it.readText()
            }

        // opening the output stream truncates the file, so it is opened after reading
        val outputStream = FileOutputStream(file)

        var newData = existingText
        // The separator goes before the new data, not after, so appending "b" with a newline to
        // "a" gives "a", a line separator, then "b". On an empty file the result starts with a
        // separator.
        if (appendNewLine) {
            newData += System.lineSeparator()
        }
        newData = "$newData$data"

        try {
            // The explicit close inside try lets a close failure propagate when writing succeeded.
            // closeQuietly in finally only releases the stream when write threw.
            IOUtils.write(newData, outputStream, Charset.forName(StandardCharsets.UTF_8.name()))
            outputStream.close()
        } finally {
            IOUtils.closeQuietly(outputStream)
        }
    }

    /**
     * Writes all of the [data] into [destinationFile] overwriting existing data in [destinationFile].
     * Uses [org.apache.commons.io.FileUtils] to handle written text encoding.
     *
     * [destinationFile] is created if it does not exist.
     */
    @JvmStatic
    fun writeString(
        destinationFile: File,
        data: String,
    ): File {
        // Creates missing parent directories and the file, and replaces any existing content.
        FileUtils.writeStringToFile(
            destinationFile,
            data,
            Charset.forName(StandardCharsets.UTF_8.name()),
        )
        return destinationFile
    }

    /**
     * Returns null both when the file is missing and when reading fails, with the stack trace
     * printed, so callers cannot tell these cases apart.
     */
    fun readText(file: File): String? {
        return try {
            if (file.exists()) {
                FileUtils.readFileToString(file, "UTF-8")
            } else {
                null
            }
        } catch (error: Exception) {
            error.printStackTrace()
            null
        }
    }

    /**
     * Returns the extension of the file named [fileName] inside the directory [filePath],
     * or an empty string if the directory or the file does not exist.
     */
    @JvmStatic
    fun getFileExtension(
        filePath: String,
        fileName: String,
    ): String {
        val directory = File(filePath)
        // A path that exists but is not a directory throws NotDirectoryException instead of
        // returning "".
        if (!directory.exists()) return ""

        if (!directory.isDirectory) throw NotDirectoryException("$directory, is not a directory")

        // A null listing, which happens when the directory cannot be read, also yields "".
        val file = directory.listFiles()?.firstOrNull { it.name == fileName } ?: return ""
        // Takes the text after the last dot of the name, so "app.tar.gz" gives "gz" and a name
        // without a dot gives "".
        return FilenameUtils.getExtension(file?.absolutePath)
    }

    /**
     * Copies the legacy app folder in external storage into [AppFolders.appsFolder],
     * skipping `cache`, `files`, `$defaultApp`, `$configSets`, `$debug` and `serial.cts`.
     * Also copies `serial.cts` to `obrolioSerial.obrolio` in [AppFolders.miscFolder].
     */
    fun migrateLegacyStorage() {
        val sdcard = Environment.getExternalStorageDirectory()
        val legacyAppsFolder = File("${sdcard.path}/.com.obrolio")
        val internalAppsFolder = AppFolders.getAppsFolder()

        // No legacy folder means an early return, so the preference flag at the end is not set in
        // that case.
        if (!legacyAppsFolder.exists()) return

        val cacheFolderFilter =
            FileFilterUtils.notFileFilter(
                FileFilterUtils.nameFileFilter("cache"),
            )
        val filesFolderFilter =
            FileFilterUtils.notFileFilter(
                FileFilterUtils.nameFileFilter("files"),
            )
        val configSetsFolderFilter =
            FileFilterUtils.notFileFilter(
                FileFilterUtils.nameFileFilter("\$configSets"),
            )
        val debugFolderFilter =
            FileFilterUtils.notFileFilter(
                FileFilterUtils.nameFileFilter("\$debug"),
            )
        val serialFileFilter =
            FileFilterUtils.notFileFilter(
                FileFilterUtils.nameFileFilter("serial.cts"),
            )
        val defaultAppFilter =
            FileFilterUtils.notFileFilter(
                FileFilterUtils.nameFileFilter("\$defaultApp"),
            )

        // All six NOT filters must pass, so an entry whose name equals any of the excluded names
        // is not copied.
        val filter =
            FileFilterUtils.and(
                cacheFolderFilter,
                filesFolderFilter,
                defaultAppFilter,
                configSetsFolderFilter,
                debugFolderFilter,
                serialFileFilter,
            )

        // Any IOException from the copy ends the method before deletion and before the flag is
        // set, so the migration runs again later.
        FileUtils.copyDirectory(
            legacyAppsFolder,
            internalAppsFolder,
            filter,
        )

        val legacySerialFile = File("${legacyAppsFolder.absolutePath}/serial.cts")

        // An existing obrolioSerial.obrolio is never overwritten, so repeating the migration keeps
        // the first copied serial.
        if (legacySerialFile.exists() && !AppFolders.getMiscFolder().getFile("obrolioSerial.obrolio").exists()) {
            try {
                FileUtils.copyFile(
                    legacySerialFile,
                    AppFolders.getMiscFolder().obtainFile("obrolioSerial.obrolio"),
                )
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
        AppFolders.getMiscFolder().obtainFile("obrolioSerial.obrolio")
        // The legacy folder is deleted only when AppUtils.isSdkBelow(29) is true. Otherwise it
        // stays in place after copying.
        if (AppUtils.isSdkBelow(29)) {
            FileUtils.deleteDirectory(legacyAppsFolder)
        }

        // this flag records that the migration has been done
        Preferences.putBoolean("isScopedStorageLegacyMigrated", true)
    }

    /**
     * Copies all uploaded apps from [ExternalStorageAccess.uploadFolder] into [AppFolders.appsFolder].
     */
    fun copyUploadedApps() {
        val apps = AppFolders.getAppsFolder()
        val uploads = ExternalStorageAccess.uploadFolder
        // Fails early with IOException if the apps folder is missing and cannot be created.
        if (!apps.exists() && !apps.mkdirs()) throw IOException("Cannot create dir " + apps.absolutePath)
        val uploadedFiles = uploads.listFiles()
        // Each top-level upload keeps its name inside the apps folder. Existing files of the same
        // name are overwritten, and an exception on one entry stops the rest.
        for (i in uploadedFiles.indices) {
            Logger.log(TAG, "Copying uploaded app " + uploadedFiles[i].getName() + " to internal.")
            copyDocument(uploadedFiles[i], File(apps, uploadedFiles[i].getName()!!))
            Logger.log(TAG, "Copying app " + uploadedFiles[i].getName() + " to internal finished.")
        }
        Logger.log(TAG, "Copying all uploaded apps to internal finished.")
    }

    /**
     * Recursively copies a document-tree entry to a plain File: directories become directories and
     * files are copied byte for byte.
     */
    fun copyDocument(
        sourceDocument: DocumentFile,
        targetFile: File,
    ) {
        if (sourceDocument.isDirectory()) {
            if (!targetFile.exists() && !targetFile.mkdirs()) throw IOException("Cannot create dir " + targetFile.absolutePath)
            for (file in sourceDocument.listFiles()) {
                // The `!!` throws NullPointerException for a child document that reports no name.
                copyDocument(file, File(targetFile, file.name!!))
            }
        } else {
            val parent = targetFile.parentFile
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw IOException("Cannot create dir " + parent.absolutePath)
            }

            val parcelFileDescriptor =
                ObrolioLauncherApplication.getInstance().contentResolver.openFileDescriptor(sourceDocument.uri, "r") ?: return

            Logger.log(TAG, "Copying public file " + sourceDocument.name + " to internal.")
            val fileInputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
            val fileOutputStream = FileOutputStream(targetFile)
            var readBytes: Int
            val buffer = ByteArray(1024)
            try {
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while (fileInputStream.read(buffer).also { readBytes = it } > 0) {
                    fileOutputStream.write(buffer, 0, readBytes)
                }
                fileInputStream.close()
                fileOutputStream.close()
            } finally {
                // The streams and the descriptor are released also when read or write throws.
                IOUtils.closeQuietly(fileInputStream, fileOutputStream, parcelFileDescriptor)
            }
            Logger.log(TAG, "Copying public file " + sourceDocument.name + " to internal end.")
        }
    }

    /**
     * Builds a text listing of every file below root, recursing with depth + 1 for each
     * subdirectory.
     */
    @JvmStatic
    fun buildTreeListing(
        root: File,
        depth: Int,
    ): String {
        var listing = ""
        val files = root.listFiles()
        if (files != null) {
            for (f in files) {
                if (f.isDirectory()) {
                    // recurse
                    listing +=
                        (
                            "\n                " + String.format("%" + depth * 2 + "s", "") + "/" + f.absoluteFile +
                                "\n                \n                "
                        ).trimIndent()

                    listing += buildTreeListing(f, depth + 1)
                } else {
                    // A file line is indented by (depth + 1) * 2 spaces and shows the size as
                    // integer kilobytes, so a 2500-byte file at depth 1 gets 4 spaces and size
                    // "2".
                    listing += String.format("%" + (depth + 1) * 2 + "s", "") +
                            f.absoluteFile + " - " + f.length() / 1000 + "\n"
                }
            }
        }
        return listing
    }

    /**
     * Reads the stream to its end and leaves closing it to the caller.
     */
    fun readBytes(inputStream: InputStream): ByteArray {
        return inputStream.readBytes()
    }

    /**
     * The chosen location comes back to the activity's onActivityResult under requestCode.
     * fileName is only the suggested title the user may change.
     */
    fun startCreateDocument(
        activity: Activity,
        fileName: String,
        requestCode: Int,
    ) {
        // ACTION_CREATE_DOCUMENT lets the user choose where to create a file via the system's file
        // browser.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // To search for all documents available via installed storage providers,
        // it would be "*/*".
        intent.type = "text/*"

        intent.putExtra(Intent.EXTRA_TITLE, fileName)

        activity.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun zipFile(sourcefile: File): File {
        // The archive sits beside the source with ".zip" added, so "log.txt" becomes
        // "log.txt.zip".
        val zipfile = File(sourcefile.path + ".zip")
        val zip = ZipArchiver()
        zip.add(sourcefile)
        zip.compress(zipfile.path)
        return zipfile
    }

    fun zipFileNamed(
        sourcefile: File,
        fileName: String,
    ): File {
        // The archive goes into the source's parent directory as fileName plus ".zip".
        val zipfile = File(sourcefile.parent + "/" + fileName + ".zip")
        val zip = ZipArchiver()
        zip.add(sourcefile)
        zip.compress(zipfile.path)
        return zipfile
    }

    @JvmStatic
    fun zipFiles(
        sourcefiles: Array<File>,
        zipFileName: String,
    ): File {
        // The archive goes into the first file's parent, so an empty array throws. zipFileName is
        // used as given, with no ".zip" added.
        val zipfile = File(sourcefiles[0].parent + "/" + zipFileName)
        val zip = ZipArchiver()
        for (file in sourcefiles) zip.add(file)
        zip.compress(zipfile.path)
        return zipfile
    }

    fun getUriForFile(
        context: Context?,
        file: File?,
    ): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context!!,
                "com.obrolio.provider",
                file!!,
            )
        } else {
            Uri.fromFile(file)
        }
    }
}
