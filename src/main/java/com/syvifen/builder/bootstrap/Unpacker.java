/*
 * Unpacks every file ending in ".pack.gz" found anywhere under the directory named by the first
 * argument into a jar with the same name minus that suffix. unpackJars recurses through
 * subdirectories and, for each match, calls unpack to gunzip and Pack200-unpack into a temporary
 * file, then moves that file over the target name and deletes the packed source. Any I/O failure
 * is rethrown unchecked, which ends the whole walk.
 */
package com.syvifen.builder.bootstrap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import org.glavo.pack200.Pack200;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.syvifen.builder.bootstrap.utils.FileUtils;

public class Unpacker {

	private static final Logger log = LoggerFactory.getLogger(Unpacker.class);
	
	private static final FilenameFilter PACK_GZ_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(final File dir, final String name) {
			return name.endsWith(".pack.gz");
		}
	};
	
	static void unpackJars(final File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				unpackJars(f);
			} else {
				if (PACK_GZ_FILTER.accept(dir, f.getName())) {
					File temp = unpack(f);
					// The anchored pattern strips only the trailing suffix, so "lib/a.jar.pack.gz"
					// becomes "lib/a.jar".
					File jarFile = new File(f.getParentFile(), f.getName().replaceFirst("\\.pack\\.gz$", ""));
					try {
						FileUtils.atomicMove(temp, jarFile);
					} catch (IOException e) {
						throw new RuntimeException("Could not move file.", e);
					}
					// The packed source is removed only after the move has succeeded.
					f.delete();
				}
			}
		}
	}

	static File unpack(final File file) {
		log.info("unpacking this file:- {}", file.getAbsoluteFile());
		File tempFile = null;
		try {
			// The temporary file is created outside the scanned tree, so the walk never picks it
			// up as another match.
			tempFile = File.createTempFile("iotemp", "jar");
		} catch (IOException ex) {
			throw new RuntimeException("Could not create temporary file.", ex);
		}

		try (
			JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(tempFile));
			GZIPInputStream gzipIn = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)))
		) {
			// The GZIP layer is removed first, and the Pack200 unpacker then writes the
			// reconstructed jar entries into jarStream.
			Pack200.newUnpacker().unpack(gzipIn, jarStream);
			jarStream.close();
		} catch (IOException ex) {
			throw new RuntimeException("Could not unpack updates.", ex);
		}
		
		return tempFile;
	}

	public static void main(String[] args) {
		unpackJars(new File(args[0]));
	}

}
