package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.obrolio.R;
import com.obrolio.io.AppFolders;
import com.obrolio.services.EmailService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.Permission;
import java.util.Base64;
import java.util.zip.ZipInputStream;

/**
 * Crash reports and the e-mail queue: an uncaught exception on the main thread opens the crash
 * screen, whose button queues the report; the e-mail service sends it to the backend's api/mail,
 * and while the backend is down it stays queued for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private static final long MAX_MS = 15000;

    @Rule
    public final AnnOnBackend ann = new AnnOnBackend();

    @Test
    public void reportOfACrashGoesOutWithLogAndUserOnceTheBackendAnswers() throws Exception {
        LaunchFlow flow = new LaunchFlow();
        flow.logIn("ann", "secret", MAX_MS);
        // Empties the queue of started services, so the next one found was started after the
        // crash.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services started so far had nothing queued
        }
        // Down, so the first send fails and the report stays queued.
        ann.backend.stop();

        crashOnTheMainThread(new IllegalStateException("test crash"));
        assertTrue(flow.runUntil(() -> flow.current() instanceof ExceptionActivity, MAX_MS));
        File[] crashLogs = AppFolders.instance.getCrashReportsFolder().listFiles((dir, name) -> name.startsWith("bugReport"));
        assertTrue(crashLogs != null && crashLogs.length == 1 && crashLogs[0].length() > 0); // the handler keeps the log on disk
        flow.current().findViewById(R.id.btnSendReportAndRestart).performClick();
        runNextEmailService(flow); // the backend is down
        ann.backend.start();
        runNextEmailService(flow); // the restarted launcher's

        // Exactly one mail: the attempt while the backend was down sent nothing.
        assertEquals(1, ann.backend.mails.size());
        JsonNode mail = ann.backend.mails.get(0);
        assertEquals("ann", mail.path("user").asText());
        assertTrue(mail.path("html").asText().contains("test crash"));
        // The attachment's name is its field name; its value is a Base64 zip whose first entry is
        // the log.
        String zip = mail.path("attachments").fieldNames().next();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(mail.path("attachments").path(zip).asText())))) {
            assertTrue(entries.getNextEntry().getName().endsWith("_obrolio_log.log"));
        }
    }

    /**
     * Hands the exception to the main thread's handler, as the runtime does with one that nothing
     * caught; the process exit that ends the handler is refused (the crash screen then runs in
     * this process instead of a new one).
     */
    private static void crashOnTheMainThread(Throwable exception) {
        Thread main = Looper.getMainLooper().getThread();
        // checkPermission allows everything, including removing this manager again; only the exit
        // is refused. Setting a security manager needs a JVM that still permits it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.getUncaughtExceptionHandler().uncaughtException(main, exception);
        } catch (SecurityException exit) {
            // the process would end here
        } finally {
            // Removed in finally, so later code and tests run without it even when the handler
            // fails.
            System.setSecurityManager(null);
        }
    }

    /** Runs the e-mail service the app starts next, as the device does, until it stops itself. */
    private static void runNextEmailService(LaunchFlow flow) {
        Intent[] start = new Intent[1];
        assertTrue(flow.runUntil(() -> {
            // Skips services of other classes until the e-mail service is found; an empty queue
            // returns false, so runUntil runs the looper and tries again.
            for (Intent next; start[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start[0] = next.getComponent().getClassName().equals(EmailService.class.getName()) ? next : null;
            }
            return start[0] != null;
        }, MAX_MS));
        // Flags 0 and start id 1, as for the first start.
        ServiceController<EmailService> service = Robolectric.buildService(EmailService.class, start[0]).create().startCommand(0, 1);
        // Stopped by itself means its send attempt has ended, whether or not it succeeded.
        assertTrue(flow.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), MAX_MS));
    }
}
