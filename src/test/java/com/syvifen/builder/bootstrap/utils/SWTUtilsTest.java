/*
 * Sets os.name and os.arch, then checks how SWTUtils.getOs and getArch map them to Constants
 * enums. Windows, Linux and Mac names map to their OS values, and amd64 and i386 map to x86_64 and
 * x86. Any other name makes either method throw UnknownOSException. The helpers set the property
 * just before each call, because the methods see a changed value within one test; @After restores
 * the cloned properties.
 */
package com.syvifen.builder.bootstrap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvifen.builder.bootstrap.Constants.ARCH;
import com.syvifen.builder.bootstrap.Constants.OS;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class SWTUtilsTest {
    /**
     * A clone is needed because the live properties object would be changed by the setProperty
     * calls.
     */
    private final Properties systemProperties = (Properties) System.getProperties().clone();

    @After
    public void restoreSystemProperties() {
        System.setProperties(systemProperties);
    }

    private static OS os(String name) {
        System.setProperty("os.name", name);
        return SWTUtils.getOs();
    }

    private static ARCH arch(String name) {
        System.setProperty("os.arch", name);
        return SWTUtils.getArch();
    }

    @Test
    public void osFromItsName() {
        assertEquals(OS.WINDOWS, os("Windows 10"));
        assertEquals(OS.LINUX, os("Linux"));
        assertEquals(OS.OSX, os("Mac OS X"));
        try {
            os("SunOS");
            fail("unknown OS accepted");
        } catch (UnknownOSException expected) {
        }
    }

    @Test
    public void archFromItsName() {
        assertEquals(ARCH.x86_64, arch("amd64"));
        assertEquals(ARCH.x86, arch("i386"));
        try {
            // An unknown architecture also raises UnknownOSException rather than a separate
            // exception type.
            arch("sparc");
            fail("unknown architecture accepted");
        } catch (UnknownOSException expected) {
        }
    }
}
