package com.obrolio.storage.email;

/**
 * State of a queued e-mail: PENDING until EmailService has sent it.
 */
public enum EmailStatus {
    /**
     * Stored by name in emails.status; renaming a constant breaks matching the stored rows.
     */
    PENDING,
    SENT
}
