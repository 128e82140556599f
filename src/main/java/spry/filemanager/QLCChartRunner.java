/*
 * Runs a chart report in a separate JVM and launches that JVM from the UI. In the child process,
 * main checks the license and exits with code 2 if it fails. It then registers a chart option,
 * hands the arguments to ChartRunner and closes the database connection, exiting with code 4 on
 * any throwable. On the parent side, makeInSubProcess writes the selected files' paths to a temp
 * file and starts this class with "-report <name> -inputfiles <temp path>". startOnNewThread does
 * the same work off the caller's thread.
 */
package spry.filemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;
import spry.stdf.converter.ChartRunner;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

public class QLCChartRunner {
    public static void main(String args[]) {
        if (!StdfFileManager.verifyLicense())
            System.exit(2);
        try {
            NewOptionsManager.getInstance().createOption("Include Goal Cpk in TestStatsTable When Set", false,"Charts");
            // The arguments arrive in the form makeInSubProcess builds: -report with a name, then
            // -inputfiles with a path.
            ChartRunner.processCommandLine(args, -247);
            DatabaseConnectionManager.getInstance().close();
        } catch (Throwable t) {
            t.printStackTrace(); //running in another process, just dump the stack trace
            System.exit(4);
        }
    }

    public static boolean makeInSubProcess(List<DataFile> files, String reportName) throws IOException, InterruptedException {
        List<String> args = new ArrayList<String>();
        args.add("-report");
        args.add(reportName);
        args.add("-inputfiles");
        // Holds one absolute source path per line, so two selected files give a two-line file.
        File temp = File.createTempFile("inputfiles", ".txt");
        args.add(temp.getAbsolutePath());
        Logger logger = Logger.getLogger("spry.ui");

        // A write failure is only logged, and the child process is still started with whatever
        // lines were written.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(temp))) {
            for (DataFile file : files) {
                bw.write(file.getSourceFile().getAbsolutePath());
                bw.newLine();
            }
        } catch (IOException io) {
            io.printStackTrace();
            logger.warning(io.toString());
        }
        // The class name tells RemoteProcessRunner which main to run, and its result is returned
        // as is.
        return RemoteProcessRunner.runRemoteProcess(QLCChartRunner.class.getName(), args, logger);
    }

    public static void startOnNewThread(String reportName, List<DataFile> files) {
        Thread t = new Thread(() -> {
                // With an empty selection a dialog is shown and no process starts.
                if (files.size() == 0)
                    JOptionPane.showMessageDialog(null, "Select some files before running a report");
                else {
                    try {
                        makeInSubProcess(files, reportName);
                    } catch (Throwable e) {
                        Logger logger = Logger.getLogger("spry.filemanager");
                        logger.warning(e.toString() + " in makeChart");
                        e.printStackTrace();
                    }
                }
        });
        t.start();
    }
    
}
