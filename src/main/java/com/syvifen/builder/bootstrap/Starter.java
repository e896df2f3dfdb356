/*
 * Finds the builder bundle among all framework bundles and starts it. Only bundles with the
 * builder symbolic name that are INSTALLED, RESOLVED or STARTING qualify. When several qualify,
 * the one with the highest bundle id, which is the most recently installed, is chosen. A start
 * failure is logged and not thrown.
 */
package com.syvifen.builder.bootstrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the com.syvifen.builder bundle that is installed, resolved or starting.
 */
public class Starter {

    private static final Logger log = LoggerFactory.getLogger(Starter.class);

    private final BundleContext context;
    private static final String BUILDER_PLUGIN_SYMBOLIC_NAME = "com.syvifen.builder";

    public void start() {

        Bundle allBundles[] = context.getBundles();

        List<Bundle> builderBundles = new ArrayList<Bundle>();

        for (Bundle bundle : allBundles) {
            log.debug("bundle loaded:- {} symbolic name:- {} and has state:- {}", bundle.getLocation(), bundle.getSymbolicName(), bundle.getState());
            if (bundle.getSymbolicName().equals(BUILDER_PLUGIN_SYMBOLIC_NAME)) {
                // ACTIVE and STOPPING bundles are left out, so if the only builder is already
                // active the list stays empty and start just logs an error.
                if(Arrays.asList(Bundle.INSTALLED, Bundle.RESOLVED, Bundle.STARTING).contains(bundle.getState())) {
                    log.debug("is a builder bundle");
                    builderBundles.add(bundle);
                }
            }
        }

        if (builderBundles.isEmpty()) {
            log.error("builder bundle not found, unable to start");
            return;
        } else {

            // Sorts by descending bundle id; for example, ids 12 and 40 put 40 first, and get(0)
            // then picks it.
            Collections.sort(builderBundles, new Comparator<Bundle>() {
                @Override
                public int compare(Bundle o1, Bundle o2) {
                    return Long.compare(o2.getBundleId(), o1.getBundleId());
                }
            });

            if (builderBundles.size() > 1) {
                log.warn("multiple builder bundles found! Will use the last installed bundle!!");
            }
        }

        final Bundle builderBundle = builderBundles.get(0);

        if (builderBundle != null) {

            try {
                log.debug("about to start builder bundle({})", builderBundle.getLocation());
                // START_TRANSIENT starts the bundle without changing its persistent autostart
                // setting.
                builderBundle.start(Bundle.START_TRANSIENT);
                log.debug("started builder bundle({})", builderBundle.getLocation());
            } catch (BundleException be) {
                log.error("ERROR", be);
            }
        }
    }

    public Starter(BundleContext context) {
        this.context = context;
    }
}
