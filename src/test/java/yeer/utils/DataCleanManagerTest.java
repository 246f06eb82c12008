package yeer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class DataCleanManagerTest {

    @Test
    public void clearsFolderWithSubfoldersAndKeepsIt() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        new File(dir, "sub/deeper").mkdirs();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "sub/deeper/b.txt").createNewFile();
        DataCleanManager.deleteFilesByDirectory(dir);
        assertTrue(dir.isDirectory());
        assertArrayEquals(new String[0], dir.list());
        DataCleanManager.deleteFilesByDirectory(new File(dir, "missing"));
    }
}
