/*
 * Static SWT and platform helpers: they detect the OS and CPU family from system properties,
 * center a shell on the primary monitor, build margin-free grid layouts, and create top-level
 * shells titled with the application name and, outside macOS, given window icons.
 */
package com.syvifen.builder.bootstrap.utils;

import com.syvifen.builder.bootstrap.Constants;
import com.syvifen.builder.bootstrap.Constants.ARCH;
import com.syvifen.builder.bootstrap.Constants.OS;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class SWTUtils
{
	/**
	 * Computed at class load; on an unrecognized OS getOs() throws, and loading this class fails.
	 */
	public static final boolean IS_OSX = getOs() == Constants.OS.OSX;

	public static void centerOnMonitor(Shell shell)
	{
		Monitor primary = Display.getDefault().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		// e.g. a monitor at x 0 with width 1920 and a shell 800 wide gives x = 560; a shell wider
		// than the monitor gets an x left of the monitor's edge.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);
	}

	public static OS getOs() throws UnknownOSException
	{
		// Matches by substring, e.g. "Mac OS X" lowercases to "mac os x" and hits "os x".
		String strOSName = System.getProperty("os.name").toLowerCase();
		if (strOSName.contains("windows"))
		{
			return OS.WINDOWS;
		}
		else if (strOSName.contains("linux"))
		{
			return OS.LINUX;
		}
		else if (strOSName.contains("os x"))
		{
			return OS.OSX;
		}
		else
		{
			throw new UnknownOSException(System.getProperty("os.name") + " " + System.getProperty("os.arch"));
		}
	}

	public static ARCH getArch() throws UnknownOSException
	{
		String arch = System.getProperty("os.arch");
		// Checked before "86", so "amd64" maps to x86_64 and "x86" or "i386" to x86; anything with
		// neither throws.
		if (arch.contains("64"))
		{
			return ARCH.x86_64;
		}
		else if (arch.contains("86"))
		{
			return ARCH.x86;
		}
		else
		{
			throw new UnknownOSException(System.getProperty("os.name") + " " + System.getProperty("os.arch"));
		}
	}

	public static GridLayout makeDefaultLayout()
	{
		return makeDefaultLayout(1);
	}

	/**
	 * Zero spacing and margins make the cells sit flush; columns are not forced to equal width.
	 */
	public static GridLayout makeDefaultLayout(int cols)
	{
		GridLayout gridLayout = new GridLayout(cols, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		return gridLayout;
	}

	public static Shell newIOShell(String title, int style)
	{
        Shell shell = new Shell(style);
        if (title != null)
        {
            shell.setText(Constants.APP_NAME + " - " + title);
        }
        else
        {
            shell.setText(Constants.APP_NAME);
        }
        if (getOs() != OS.OSX)
        {
            ArrayList<Image> shellImages = new ArrayList<Image>();
            // A null device makes SWT use the current display; the four sizes fill the array of
            // four exactly.
            shellImages.add(new Image(null, SWTUtils.class.getClassLoader().getResourceAsStream("icons/shell16.png")));
            shellImages.add(new Image(null, SWTUtils.class.getClassLoader().getResourceAsStream("icons/shell32.png")));
            shellImages.add(new Image(null, SWTUtils.class.getClassLoader().getResourceAsStream("icons/shell48.png")));
            shellImages.add(new Image(null, SWTUtils.class.getClassLoader().getResourceAsStream("icons/shell256.png")));
            shell.setImages(shellImages.toArray(new Image[4]));
        }
		return shell;
	}
}
