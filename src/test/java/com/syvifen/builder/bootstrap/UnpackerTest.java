/*
 * Packs a real compiled class with Pack200 into rt.jar.pack.gz, runs Unpacker.main on the
 * directory above it, and checks that the .pack.gz is gone and that the class in the resulting
 * rt.jar loads.
 */
package com.syvifen.builder.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Packs a jar holding one of the project's classes, which has branches and so stack map frames. */
    private void packedJar(File packGz) throws IOException {
        File jar = tmp.newFile();
        // Unzip's class file name as a jar entry, with dots turned into slashes and .class
        // appended.
        String name = Unzip.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(name));
            // Copies the class from target/classes, so the project must be compiled before this
            // test runs.
            out.write(Files.readAllBytes(new File("target/classes", name).toPath()));
        }
        Installation.pack(jar, packGz);
    }

    @Test
    public void mainUnpacksEveryPackGzUnderTheDirectory() throws Exception {
        File dir = tmp.newFolder("jre-versions");
        File packGz = new File(tmp.newFolder("jre-versions", "jre1.8", "lib"), "rt.jar.pack.gz");
        packedJar(packGz);

        // The argument is the top directory; the packed file sits two levels down, so the search
        // has to go into subdirectories.
        Unpacker.main(new String[] {dir.getPath()});

        assertFalse(packGz.exists());
        File jar = new File(packGz.getParentFile(), "rt.jar");
        // A null parent means the class can only come from the unpacked rt.jar, not from the
        // test's class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            Class<?> unzip = Class.forName(Unzip.class.getName(), true, loader);
            // Loading with initialize set to true links and verifies the class, so corrupt
            // unpacked bytes would fail here; the loader check proves the copy came from the jar.
            assertEquals(loader, unzip.getClassLoader());
        }
    }
}
