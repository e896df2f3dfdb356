/*
 * Unzips archives with one file entry each into a target directory.
 */
package com.syvifen.builder.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnzipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The zip holds only the one file entry and no directory entries, so Unzip must create the
     * parent directories itself.
     */
    private File zip(String entry) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("content".getBytes("UTF-8"));
        }
        return zip;
    }

    @Test
    public void createsTheParentsOfEntriesWithoutDirectoryEntries() throws IOException {
        File target = new File(tmp.getRoot(), "out");
        // The target directory does not exist yet, so it and jre1.8/bin must both be created.
        Unzip.unzip(zip("jre1.8/bin/java"), target);
        assertArrayEquals("content".getBytes("UTF-8"), Files.readAllBytes(new File(target, "jre1.8/bin/java").toPath()));
    }

    @Test
    public void refusesAnEntryOutsideTheTarget() throws IOException {
        File target = new File(tmp.getRoot(), "out");
        try {
            // The entry name climbs out of the target by "..", into a sibling directory out2.
            Unzip.unzip(zip("../out2/evil"), target);
            fail("entry outside the target unzipped");
        } catch (IOException expected) {
            // Besides the IOException, nothing may have been written outside the target.
            assertFalse(new File(tmp.getRoot(), "out2/evil").exists());
        }
    }
}
