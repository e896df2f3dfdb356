/*
 * Checks how setupSystemProxy changes JVM-wide proxy state depending on os.name. With a Windows
 * name it sets java.net.useSystemProxies but keeps the default ProxySelector. With Linux it
 * installs a new selector that, for the given local address, returns the same list as the
 * original: a direct connection. The snapshots and the @After method restore both pieces of global
 * state for other tests.
 */
package com.syvifen.builder.bootstrap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class NetworkUtilsTest {
    /**
     * The properties are cloned because System.getProperties returns the live object, which the
     * setProperty calls below would otherwise change too.
     */
    private final Properties systemProperties = (Properties) System.getProperties().clone();
    private final ProxySelector defaultSelector = ProxySelector.getDefault();

    @After
    public void restore() {
        System.setProperties(systemProperties);
        ProxySelector.setDefault(defaultSelector);
    }

    @Test
    public void onlyLinuxSelectsThroughTheWrapper() throws Exception {
        System.setProperty("os.name", "Windows 10");
        NetworkUtils.setupSystemProxy("http://127.0.0.1:8765");
        assertEquals("true", System.getProperty("java.net.useSystemProxies"));
        assertEquals(defaultSelector, ProxySelector.getDefault());

        System.setProperty("os.name", "Linux");
        NetworkUtils.setupSystemProxy("http://127.0.0.1:8765");
        assertNotEquals(defaultSelector, ProxySelector.getDefault());
        assertEquals(defaultSelector.select(new URI("http://127.0.0.1:8765")),
                ProxySelector.getDefault().select(new URI("http://127.0.0.1:8765")));
        // Proxy.NO_PROXY means a direct connection, so the wrapper passes this address through
        // without a proxy.
        assertEquals(Collections.singletonList(Proxy.NO_PROXY), ProxySelector.getDefault().select(new URI("http://127.0.0.1:8765")));
    }
}
