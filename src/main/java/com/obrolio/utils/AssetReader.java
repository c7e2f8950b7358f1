package com.obrolio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers for media and commands: a picked Uri as a local path, bitmap writes, the database
 * dump file, and the text of APK assets.
 */
public class AssetReader {
    private static final String TAG = "AssetReader";

    /**
     * A file: Uri gives its path; a content: Uri is copied to a file in the cache folder, whose
     * path is returned (null when it cannot be read).
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A null scheme also fails this test, so only file: Uris are used as paths; every other
        // Uri is copied through the ContentResolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The millisecond stamp gives each pick its own cache file, so a new pick does not
        // overwrite an earlier copy still in use.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, copy);
            return copy.getPath();
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Cannot read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the bitmap as JPEG with the given quality (0-100); a null bitmap writes nothing.
     */
    public static void writeBitmap(String path, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // Quality must lie in 0-100; any other value makes compress throw
            // IllegalArgumentException, which this catch does not cover.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Cannot write " + path + ": " + e.getMessage());
        }
    }

    public static void writeBitmap(String path, Bitmap bitmap) {
        // 100 is the highest JPEG quality: the least loss and the largest file.
        writeBitmap(path, bitmap, 100);
    }

    /**
     * Creates the named file in the command folder and returns it. With zipDatabases it holds a
     * zip of the app's database folder (the getDatabase command's dump).
     */
    public static File getAssetFile(String name, boolean zipDatabases) throws IOException {
        File file = AppFolders.INSTANCE.getCommandFolder().getChildFile(name);
        // Both branches need the folder, because FileOutputStream and createNewFile fail when the
        // parent is missing.
        file.getParentFile().mkdirs();
        if (zipDatabases) {
            ZipArchiver archiver = new ZipArchiver();
            archiver.add(AppFolders.INSTANCE.getDatabasesFolder());
            // The archive replaces any file already at that path, and a write failure arrives as
            // UncheckedIOException, not the declared IOException.
            archiver.compress(file.getPath());
        } else {
            // An existing file is left as it is, content included.
            file.createNewFile();
        }
        return file;
    }

    /**
     * @return the text of an APK asset, null when it cannot be read
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Cannot read asset " + name + ": " + e.getMessage());
            return null;
        }
    }
}
