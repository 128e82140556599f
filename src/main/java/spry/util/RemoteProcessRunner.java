package spry.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Runs a main class of this program in another JVM with the same class path.
 */
public class RemoteProcessRunner {

    /**
     * Runs mainClass with args, logging each line it prints, and waits for it.
     * 
     * @return true when the process exits with 0
     */
    public static boolean runRemoteProcess(String mainClass, List<String> args, Logger log) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        // The child runs on the same Java as this process.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // Passing the prefs root makes the child read the same settings store as this process.
        String prefsRoot = System.getProperty("java.util.prefs.userRoot");
        if (prefsRoot != null) {
            command.add("-Djava.util.prefs.userRoot=" + prefsRoot);
        }
        command.add(mainClass);
        command.addAll(args);
        try {
            // The child reads its settings from the backing store, so write ours out first.
            Preferences.userRoot().flush();
        } catch (BackingStoreException be) {
            log.warning(be.toString());
        }
        // stderr is merged into stdout so one reader drains both; a full, unread pipe could block
        // the child.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            // Output is read to the end before waitFor, because waiting first could deadlock once
            // the pipe buffer fills.
            while ((line = br.readLine()) != null) {
                log.info(mainClass + ": " + line);
            }
        }
        int exit = p.waitFor();
        log.info(mainClass + " exited with " + exit);
        return exit == 0;
    }
}
