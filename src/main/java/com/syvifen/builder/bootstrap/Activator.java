/*
 * Captures the framework's EnvironmentInfo service when the bundle starts and exposes it through a
 * static field; stopping the bundle does nothing.
 */
package com.syvifen.builder.bootstrap;

import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

    /**
     * Null until start has run, and stays null when the service cannot be obtained.
     */
    public static EnvironmentInfo environmentInfo;

    public void start(BundleContext context) throws Exception {
        environmentInfo = getEnvironmentInfo(context);
    }

    public void stop(BundleContext context) throws Exception {

    }

    /**
     * Returns null when there is no context, no registered service, or the lookup gives nothing;
     * otherwise it releases the reference with ungetService and returns the service object.
     */
    private static EnvironmentInfo getEnvironmentInfo(BundleContext bc) {
        if (bc == null) {
            return null;
        }
        ServiceReference<EnvironmentInfo> infoRef = bc.getServiceReference(EnvironmentInfo.class);
        if (infoRef == null) {
            return null;
        }
        EnvironmentInfo envInfo = bc.getService(infoRef);
        if (envInfo == null) {
            return null;
        }
        bc.ungetService(infoRef);
        return envInfo;
    }


}
