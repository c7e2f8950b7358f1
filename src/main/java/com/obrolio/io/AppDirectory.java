package com.obrolio.io;

import java.io.File;
import java.io.IOException;

/**
 * A path in app storage. The child accessors only resolve "this/name" and never touch the disk;
 * createChild and obtainFile are the ones that create what they return.
 */
public class AppDirectory extends File {

    public AppDirectory(String path) {
        super(path);
    }

    public AppDirectory child(String name) {
        // This is a plain string join: child("a/b") resolves two levels, and nothing is created.
        return new AppDirectory(getPath() + File.separator + name);
    }

    public AppDirectory getChild(String name) {
        return child(name);
    }

    public AppDirectory getAppDirectory(String name) {
        return child(name);
    }

    public File getFile(String name) {
        // Unlike child, this returns a plain File, not an AppDirectory.
        return new File(this, name);
    }

    public File getChildFile(String name) {
        return getFile(name);
    }

    /**
     * @return the child, or null when nothing exists under that name
     */
    public AppDirectory existingChild(String name) {
        AppDirectory child = child(name);
        // Also true when the name is a file rather than a folder.
        return child.exists() ? child : null;
    }

    /**
     * Creates the child folder (and its parents) and returns it.
     */
    public AppDirectory createChild(String name) {
        AppDirectory child = child(name);
        // The result of mkdirs is ignored, so the returned folder may not exist if creation fails.
        child.mkdirs();
        return child;
    }

    /**
     * Returns the named file, creating it and its parent folders when missing.
     */
    public File obtainFile(String name) {
        File file = getFile(name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                // Wrapped unchecked, so callers need not declare IOException.
                throw new RuntimeException(e);
            }
        }
        return file;
    }
}
