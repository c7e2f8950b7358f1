package androidx.documentfile.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * DocumentFile over a real folder: creating a folder twice gives the same folder, and a written
 * file is listed with its size.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentFileTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void createsFoldersOnceAndListsFiles() throws Exception {
        File dir = temporaryFolder.newFolder();
        DocumentFile root = DocumentFile.fromFile(dir);

        // A second createDirectory with the same name must return the existing folder, not a
        // second one.
        DocumentFile first = root.createDirectory("x");
        DocumentFile second = root.createDirectory("x");
        assertEquals("x", second.getName());
        assertEquals(first.getUri(), second.getUri());
        assertTrue(second.isDirectory());

        // Written with java.io, outside DocumentFile, so the listing has to read the real folder.
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        DocumentFile[] files = root.listFiles();
        // Exactly the one folder and the file; a duplicate folder would make three.
        assertEquals(2, files.length);
        int folders = 0;
        DocumentFile written = null;
        for (DocumentFile file : files) {
            if (file.getName().equals("x")) {
                folders++;
            } else if (file.getName().equals("a.txt")) {
                written = file;
            }
        }
        assertEquals(1, folders);
        assertTrue(written.exists());
        // "hello" is 5 bytes in UTF-8.
        assertEquals(5, written.length());
    }
}
