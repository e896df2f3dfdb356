// Part of the stand-in update site: makes its .pack.gz files; see the class comment.
import java.io.FileOutputStream;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import org.glavo.pack200.Pack200;

/**
 * Makes content for the stand-in update site: packs a jar with Pack200 and gzip.
 * Usage: java -cp CLASSPATH Pack.java IN.jar OUT.pack.gz.
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        try (JarFile in = new JarFile(args[0]);
             GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(args[1]))) {
            Pack200.newPacker().pack(in, out);
        }
    }
}
