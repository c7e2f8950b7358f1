/*
 * The host program: runs the launcher under Robolectric outside a test run (HostSession), reading
 * steps from standard input. The run ends with the input.
 */
package com.obrolio.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Host {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's own threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
