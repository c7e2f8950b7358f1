package com.obrolio.android.service.listeners;

/**
 * Told when LayoutActivity resumes or its window gains focus.
 */
public interface ResumeReceiver {
    /**
     * Resume and focus gain both call this, so it may run twice.
     */
    void onResumeReceived();
}
