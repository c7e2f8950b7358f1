package com.obrolio.services.callbacks;

import android.os.Bundle;

/**
 * Callback of an asynchronous task; the result travels in a Bundle.
 */
public interface TaskCompletionListener {

    /**
     * Called with a new Bundle for each finished task; the keys depend on the task.
     */
    void processFinish(Bundle result);
}
