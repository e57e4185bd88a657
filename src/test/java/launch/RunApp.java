/*
 * Clears the last run's PNGs and transcript from the output folder and registers a shutdown hook
 * that reports where the output went. It then runs the AppLauncher test class through JUnitCore,
 * prints each failure's trace and exits with 0 or 1.
 */
package launch;

import java.io.File;
import java.util.Arrays;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app from a plain main: runs AppLauncher in Robolectric's sandbox through JUnitCore.
 * Settings (system properties): app.script = the script (host:/user: lines for the launcher, the
 * other lines for the engine stand-in), app.open = a file to open (VIEW intent), app.out = where
 * the transcript and PNGs go (default target/run), app.time = time limit in seconds (the start
 * command gives 60; tests, which end with their script, 300).
 */
public class RunApp {
    public static void main(String[] args) {
        File out = new File(System.getProperty("app.out", "target/run")).getAbsoluteFile();
        // Writes the resolved absolute path back so that every later reader of app.out uses this
        // same folder, ShadowPrintSpooler among them.
        System.setProperty("app.out", out.getPath());
        // listFiles gives null when the folder does not exist yet, as on a first run, so the loop
        // below falls back to an empty array.
        File[] old = out.listFiles((d, n) -> n.endsWith(".png") || n.equals("transcript.txt"));
        for (File f : old == null ? new File[0] : old)
            f.delete(); // what the last run wrote
        // the app's onDestroy ends the process: say where the output is in any case
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // engine.transcript is read only at exit, so the report shows whatever the run set;
            // "(none)" means nothing set it.
            System.out.println("RunApp: transcript " + System.getProperty("engine.transcript", "(none)"));
            String[] pngs = out.list((d, n) -> n.endsWith(".png"));
            System.out.println("RunApp: PNGs in " + out + ": " + (pngs == null ? "[]" : Arrays.toString(pngs)));
        }));
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures())
            System.err.println(f.getTrace());
        // System.exit runs the shutdown hook too, so the report prints on this path as well; the
        // status is 1 when any test failed.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
