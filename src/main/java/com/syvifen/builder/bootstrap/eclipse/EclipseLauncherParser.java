package com.syvifen.builder.bootstrap.eclipse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the launcher ini, one argument a line: "-vm" and the line after it name the
 * JVM, the lines after "-vmargs" are the JVM arguments, and every other line is a program argument.
 */
public class EclipseLauncherParser {
    private static final Logger log = LoggerFactory.getLogger(EclipseLauncherParser.class);
    private static final String VM = "-vm";
    private static final String VMARGS = "-vmargs";

    private final File launcherConfigFile;

    /**
     * Fills launcherData from the file; a missing file reads as empty.
     */
    public EclipseLauncherParser(File launcherConfigFile, LauncherData launcherData) throws IOException {
        this.launcherConfigFile = launcherConfigFile;
        List<String> programArgs = new ArrayList<String>();
        List<String> jvmArgs = new ArrayList<String>();
        List<String> lines = launcherConfigFile.exists()
                ? Files.readAllLines(launcherConfigFile.toPath(), StandardCharsets.UTF_8)
                : new ArrayList<String>();
        List<String> args = programArgs;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (args == programArgs && VM.equals(line) && i + 1 < lines.size()) {
                launcherData.setJvm(new File(lines.get(++i).trim()));
            } else if (args == programArgs && VMARGS.equals(line)) {
                args = jvmArgs;
            } else {
                args.add(line);
            }
        }
        launcherData.setProgramArgs(programArgs.toArray(new String[programArgs.size()]));
        launcherData.setJvmArgs(jvmArgs.toArray(new String[jvmArgs.size()]));
    }

    /**
     * Writes the program arguments, the JVM path as given and the JVM arguments back to the file.
     * With backup, the previous content is first copied to a ".bak" file beside it.
     */
    public void save(LauncherData launcherData, boolean backup) throws IOException {
        List<String> lines = new ArrayList<String>(Arrays.asList(launcherData.getProgramArgs()));
        if (launcherData.getJvm() != null) {
            lines.add(VM);
            lines.add(launcherData.getJvm().getPath());
        }
        if (launcherData.getJvmArgs().length > 0) {
            lines.add(VMARGS);
            lines.addAll(Arrays.asList(launcherData.getJvmArgs()));
        }
        if (backup && launcherConfigFile.exists()) {
            File backupFile = new File(launcherConfigFile.getPath() + ".bak");
            log.info("keeping the previous launcher config as {}", backupFile);
            Files.copy(launcherConfigFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(launcherConfigFile.toPath(), lines, StandardCharsets.UTF_8);
    }
}
