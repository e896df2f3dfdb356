/*
 * Checks two file helpers against a temporary folder: the package's delete on a directory tree and
 * on a plain file, and the utils package's atomicMove onto an existing target.
 */
package com.syvifen.builder.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deleteRemovesATreeAndLeavesPlainFiles() throws IOException {
        File plugin = tmp.newFolder("plugin", "META-INF");
        new File(plugin, "MANIFEST.MF").createNewFile();
        File jar = tmp.newFile("plugin.jar");

        // Deleting the parent of META-INF removes the whole plugin tree, including its MANIFEST.MF
        // file.
        FileUtils.delete(plugin.getParentFile());
        // A plain file given to the same delete is expected to survive, as the final assertion
        // checks.
        FileUtils.delete(jar);

        assertFalse(plugin.getParentFile().exists());
        assertTrue(jar.exists());
    }

    @Test
    public void atomicMoveReplacesTheTarget() throws IOException {
        File from = tmp.newFile("new.ini");
        Files.write(from.toPath(), "new".getBytes("UTF-8"));
        File to = tmp.newFile("config.ini");

        // The target already exists, so this shows the move replaces it and removes the source.
        com.syvifen.builder.bootstrap.utils.FileUtils.atomicMove(from, to);

        assertFalse(from.exists());
        assertArrayEquals("new".getBytes("UTF-8"), Files.readAllBytes(to.toPath()));
    }
}
