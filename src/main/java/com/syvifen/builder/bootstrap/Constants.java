/*
 * Holds the application name and its property key, plus the operating systems and CPU
 * architectures the bootstrap tells apart.
 */
package com.syvifen.builder.bootstrap;

public class Constants {
    public static final String APP_NAME = "import.io";
    public static final String APP_ID_PROPERTY = "io-app-name";
    public static final String APP_ID = APP_NAME;

    public static enum OS {
        WINDOWS, LINUX, OSX
    }

    public static enum ARCH {
        x86, x86_64
    }

}
