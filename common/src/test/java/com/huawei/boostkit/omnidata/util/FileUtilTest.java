/*
 * Checks FileUtil's file tests. With a limit of 1, isValidateFile accepts an empty file but
 * refuses a 2 MiB one, a path that leaves through ".." and comes back in, and a missing file.
 * isSafeFileName refuses a name containing "*", and isExistingFile refuses a file that exists but
 * has "|" in its name.
 */
package com.huawei.boostkit.omnidata.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unsafeMissingAndLargeFilesAreRefused() throws Exception {
        File small = folder.newFile("small.properties");
        File large = folder.newFile("large.properties");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            file.setLength(2 * 1024 * 1024);
        }
        assertTrue(FileUtil.isValidateFile(small.getPath(), 1));
        assertFalse(FileUtil.isValidateFile(large.getPath(), 1));
        assertFalse(FileUtil.isValidateFile(folder.getRoot() + "/../" + folder.getRoot().getName() + "/small.properties", 1));
        assertFalse(FileUtil.isValidateFile(folder.getRoot() + "/missing.properties", 1));
        assertFalse(FileUtil.isSafeFileName("bad*name.properties"));
        File odd = folder.newFile("odd|name.properties");
        assertFalse(FileUtil.isExistingFile(odd.getPath()));
    }
}
