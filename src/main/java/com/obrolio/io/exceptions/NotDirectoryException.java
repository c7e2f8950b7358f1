package com.obrolio.io.exceptions;

/**
 * Thrown when a path that must be a directory is something else.
 */
public class NotDirectoryException extends RuntimeException {

    /**
     * This is unchecked, so callers need not declare it.
     */
    public NotDirectoryException(String message) {
        super(message);
    }
}
