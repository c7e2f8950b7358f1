package com.obrolio.utils;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips files and folders: add() what goes in, then compress(path) writes the archive. A folder is
 * stored recursively under its own name. zip(file, archive) adds one file or folder to an archive,
 * keeping the entries it already held (an entry of the same name is replaced).
 */
public class ZipArchiver {

    private final List<File> files = new ArrayList<>();

    public ZipArchiver() {
    }

    public void add(File file) {
        files.add(file);
    }

    /**
     * Writes every added file into a new archive at zipPath.
     */
    public void compress(String zipPath) {
        // There are no old entries, so any file already at zipPath is overwritten.
        write(new File(zipPath), new LinkedHashMap<String, byte[]>());
    }

    /**
     * Adds source to the archive zip; when the archive already exists its old entries are kept.
     */
    public static void zip(File source, File zip) {
        // LinkedHashMap keeps the old entries in archive order.
        Map<String, byte[]> oldEntries = new LinkedHashMap<>();
        if (zip.exists()) {
            try (ZipFile zipFile = new ZipFile(zip)) {
                for (ZipEntry entry : Collections.list(zipFile.entries())) {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // Old entries are read into memory first, because opening the archive for
                        // writing truncates it.
                        oldEntries.put(entry.getName(), IOUtils.toByteArray(in));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        ZipArchiver archiver = new ZipArchiver();
        archiver.add(source);
        archiver.write(zip, oldEntries);
    }

    private void write(File zip, Map<String, byte[]> oldEntries) {
        Map<String, File> newEntries = new LinkedHashMap<>();
        for (File file : files) {
            // Names start at each added file's own name, not its path. Two added files with the
            // same name share one entry, and the later file wins.
            collect(file, file.getName(), newEntries);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> old : oldEntries.entrySet()) {
                // Old entries are written first. A name also produced from the sources is written
                // only once, from the file.
                if (!newEntries.containsKey(old.getKey())) {
                    out.putNextEntry(new ZipEntry(old.getKey()));
                    out.write(old.getValue());
                    out.closeEntry();
                }
            }
            for (Map.Entry<String, File> entry : newEntries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                // Folder entries carry no data.
                if (entry.getValue().isFile()) {
                    try (InputStream in = new FileInputStream(entry.getValue())) {
                        IOUtils.copy(in, out);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Maps entry names to files; a folder gets an entry "name/" followed by its contents.
     */
    private static void collect(File file, String name, Map<String, File> entries) {
        if (file.isDirectory()) {
            // The trailing "/" marks a folder entry. listFiles gives null for an unreadable
            // folder, which is then stored empty.
            entries.put(name + "/", file);
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collect(child, name + "/" + child.getName(), entries);
                }
            }
        } else if (file.exists()) {
            entries.put(name, file);
        }
    }
}
