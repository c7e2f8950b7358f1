package com.obrolio.android.service.listeners;

/**
 * Keeps the receivers told about resumes (implemented by LayoutActivity).
 */
public interface ResumeReceiverRegistry {
    /**
     * The receiver is told about every resume after it is added.
     */
    void addResumeReceiver(ResumeReceiver receiver);
}
