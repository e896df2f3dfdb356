/*
 * Static file helpers for the bootstrap: they choose the per-user storage directory and the
 * application directory, extend the system class path at run time, move files with an atomic first
 * attempt, and copy streams.
 */
package com.syvifen.builder.bootstrap.utils;

import com.syvifen.builder.bootstrap.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
    public static File getUserStorageDirectory()
    {
        // A system property can override the application id that names the storage directory.
        String id = System.getProperty(Constants.APP_ID_PROPERTY);
        if(id==null) {
            id = Constants.APP_ID;
        }
        File appdata;
        // e.g. with id "app" and user.home /home/u on Linux this returns /home/u/.app; Windows
        // without APPDATA gets the same dot-directory, and an unrecognized OS throws
        // UnknownOSException from getOs().
        if (SWTUtils.getOs() == Constants.OS.OSX)
        {
            appdata = new File(new File(System.getProperty("user.home")), "Library/Containers/" + id + "/Data/Library/Application Support");
        }
        else if (SWTUtils.getOs() == Constants.OS.WINDOWS && System.getenv("APPDATA")!=null)
        {
            appdata = new File(System.getenv("APPDATA") + File.separator + id);
        }
        else
        {
            appdata = new File(System.getProperty("user.home") + File.separator + "." + id);
        }
        return appdata;
    }

    public static void addToClasspath(File f) throws Exception
    {
        URL u = f.toURI().toURL();

        // not closed: the system class loader goes on loading from its jars
        URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class<?> urlClass = URLClassLoader.class;
        Method method = urlClass.getDeclaredMethod("addURL", URL.class);
        // addURL is protected, so it is opened by reflection; the new entry is searched after the
        // existing class path entries.
        method.setAccessible(true);
        method.invoke(urlClassLoader, u);
    }

    public static void atomicMove(File from, File to) throws IOException {
        Path destination = to.toPath();
        try {
            Files.move(from.toPath(), destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }catch(AtomicMoveNotSupportedException e){
            Files.move(from.toPath(), destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static long copy(InputStream from, OutputStream to) throws IOException {
        // 64 KiB buffer; the streams are neither flushed nor closed, and an empty input returns 0.
        byte[] buf = new byte[0x10000];
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Returns the -Dapp-dir location when that property is set, otherwise the directory
     * given by the osgi.install.area URL.
     * */
    public static File getApplicationRoot()
    {
        File root;

        if(System.getProperty("app-dir")==null) {
            try
            {
                // e.g. osgi.install.area "file:/opt/app/" gives /opt/app/; the URL path keeps any
                // percent escapes.
                root = new File(new URL(System.getProperty("osgi.install.area")).getPath());
            }
            catch (MalformedURLException mue)
            {
                throw new RuntimeException("unable to workout the running directory for this application",mue);
            }
        } else {
            root = new File(System.getProperty("app-dir") == null ? "." : System.getProperty("app-dir")).getAbsoluteFile();
        }
        return root;
    }
}
