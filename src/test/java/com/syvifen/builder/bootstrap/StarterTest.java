/*
 * Checks that Starter, given bundles from a BundleContext, starts exactly one builder bundle.
 * Bundles and the context are dynamic proxies, and the bundle proxy records each start in started.
 */
package com.syvifen.builder.bootstrap;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class StarterTest {
    private final List<Long> started = new ArrayList<Long>();

    /**
     * Answers the calls Starter makes with fixed values: the builder's symbolic name, the given
     * state and the given id, and it records start. Any other method returns a jar path built from
     * the id.
     */
    private Bundle builder(final long id, final int state) {
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getSymbolicName": return "com.syvifen.builder";
                            case "getState": return state;
                            case "getBundleId": return id;
                            case "start": started.add(id); return null;
                            default: return "plugins/builder_" + id + ".jar";
                        }
                    }
                });
    }

    @Test
    public void newestStartableBuilderIsStarted() {
        // Ids 3 and 5 are RESOLVED, 7 is INSTALLED and 9 is UNINSTALLED; only 7 is expected to
        // start, so the uninstalled 9 is passed over despite its higher id.
        final Bundle[] bundles = {builder(3, Bundle.RESOLVED), builder(7, Bundle.INSTALLED),
                builder(9, Bundle.UNINSTALLED), builder(5, Bundle.RESOLVED)};
        // The context answers every call with the same bundle array.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] {BundleContext.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return bundles;
                    }
                });

        new Starter(context).start();

        // Exactly one start call, and it went to bundle 7.
        assertEquals(1, started.size());
        assertEquals(7L, (long) started.get(0));
    }
}
