/*
 * Extracts each entry of a zip archive under outputFolder, creating the folder and any parent
 * directories as needed. Before writing, each entry's canonical path is checked against the
 * folder's canonical path, and the first entry that resolves outside it aborts extraction with an
 * IOException.
 */
package com.syvifen.builder.bootstrap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip{
   public static void unzip(File zipFile, File outputFolder) throws IOException{

       byte[] buffer = new byte[1024];
       
       if(!outputFolder.exists()){
    	   outputFolder.mkdirs();
       }
       
       try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
           ZipEntry ze = zis.getNextEntry();
           
           while(ze != null){
               String fileName = ze.getName();
               File newFile = new File(outputFolder, fileName);
               
               // reject entries that would resolve outside the output folder
               String outputPath = outputFolder.getCanonicalPath();
               String entryPath = newFile.getCanonicalPath();
               // With output "/out", entry "../x" resolves to "/x" and is rejected. Appending the
               // separator keeps "/out2/x" from passing the prefix test.
               if (!entryPath.equals(outputPath) && !entryPath.startsWith(outputPath + File.separator)) {
                   throw new IOException("Zip entry is outside of the target folder: " + fileName);
               }
               
               if (ze.isDirectory()){
                  newFile.mkdirs();
               }else{
            	   //create all non exists folders
                    new File(newFile.getParent()).mkdirs();
                    try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(newFile))) {
                        int len;
                        // read returns bytes of the current entry only and returns -1 at its end,
                        // so this copies exactly one entry.
                        while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        }
                    }
               }
               ze = zis.getNextEntry();
           }
       }
   }
}
