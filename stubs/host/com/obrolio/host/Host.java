/*
 * The host program: runs the launcher under Robolectric outside a test run (HostSession), reading
 * steps from standard input. The run ends with the input.
 */
package com.obrolio.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Host {
    public static void main(String[] args) throws Exception {
        if (args.length > 0) { // Robolectric qualifiers of the device, e.g. "de" for German
            System.setProperty("host.qualifiers", args[0]);
        }
        // Threads started from the session belong to this group: their crashes are printed before
        // the app's own handler (which may end the process) takes them.
        ThreadGroup group = new ThreadGroup("host") {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                System.out.println("crash in thread " + thread.getName() + ":");
                exception.printStackTrace(System.out);
                try {
                    super.uncaughtException(thread, exception);
                } catch (SecurityException exit) {
                    // the app's handler ended its process (HostSession refuses the exit)
                }
            }
        };
        Result[] result = new Result[1];
        Thread session = new Thread(group, () -> result[0] = JUnitCore.runClasses(HostSession.class), "host");
        session.start();
        session.join();
        for (Failure failure : result[0].getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's own threads would keep the JVM alive.
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }
}
