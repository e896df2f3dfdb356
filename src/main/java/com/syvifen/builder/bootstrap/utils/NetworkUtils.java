/*
 * Turns on the JVM's use of system proxy settings and logs which proxies apply to a test URI. On
 * Linux the default ProxySelector is first wrapped so its select() calls run one at a time. The
 * wrapper forwards everything else unchanged.
 */
package com.syvifen.builder.bootstrap.utils;

import com.syvifen.builder.bootstrap.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils
{
    private static final Logger log = LoggerFactory.getLogger(NetworkUtils.class);
    public static void setupSystemProxy(String testUri)
    {
        // Set before the default selector is read below.
        System.setProperty("java.net.useSystemProxies", "true");

        if (SWTUtils.getOs() == Constants.OS.LINUX) {
            ProxySelector defaultProxySelector = ProxySelector.getDefault();

            if (defaultProxySelector != null) {
                ProxySelector.setDefault(new ProxySelectorWrapper(defaultProxySelector));
            }
        }

        try {
            log.info("detecting proxies");
            // A URI that fails to parse is rethrown unchecked.
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(testUri));
            if(proxies!=null)
            {
                for (Proxy proxy : proxies)
                {
                    // Direct entries such as Proxy.NO_PROXY have a null address; the cast assumes
                    // every other address is an InetSocketAddress.
                    InetSocketAddress addr = (InetSocketAddress)proxy.address();
                    log.info("proxy type : " + proxy.type());
                    if (addr == null)
                    {
                        log.info("No Proxy, direct connection");
                    }
                    else
                    {
                        log.info("proxy hostname : " + addr.getHostName());
                        log.info("proxy port : " + addr.getPort());
                    }
                }
            }
            else
            {
                log.info("No proxy detected, direct connection");
            }
        }
        catch (URISyntaxException e)
        {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T
    {
        // Never returns: T is inferred as unchecked at the call site, so the checked exception
        // escapes undeclared.
        throw (T) t;
    }

    private static class ProxySelectorWrapper extends ProxySelector {
        private final ProxySelector wrappedSelector;

        ProxySelectorWrapper(ProxySelector proxySelector) {
            wrappedSelector = proxySelector;
        }

        @Override
        public synchronized List<Proxy> select(URI uri) {
            return wrappedSelector.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Failure reports pass straight through without locking.
            wrappedSelector.connectFailed(uri, sa, ioe);
        }
    }
}
