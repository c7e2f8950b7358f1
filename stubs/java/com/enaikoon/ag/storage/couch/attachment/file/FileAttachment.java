/*
 * Stand-in for the maker's storage library FileAttachment: a file attached to a document (a
 * command result), a plain data class; Jackson writes the file as its path.
 */
package com.enaikoon.ag.storage.couch.attachment.file;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileAttachment {
    private File file;

    public FileAttachment() {
    }

    public FileAttachment(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
