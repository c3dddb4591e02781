/*
 * Formats a throwable with a leading message, and checks on or waits by polling for an external
 * Process to finish.
 */
package com.evbetia.player.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SystemUtil {
    public static String getStackTrace(String message, Throwable ex) {
        StringWriter errWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(errWriter);
        pw.println(message);
        ex.printStackTrace(pw);
        pw.flush();

        return errWriter.toString();
    }

    public static void printStackTrace(PrintStream p, String message, Throwable ex) {
        p.print(getStackTrace(message, ex));
        p.flush();
    }

    public static boolean isTerminated(Process process) {
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, which
            // signals that it has not finished.
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    public static boolean waitFor(Process process, long timeout) throws InterruptedException {
        // Polls every 100 ms until the timeout in milliseconds is used up, e.g. 250 allows three
        // sleeps; a timeout of zero or less only checks once.
        while(timeout > 0 && !isTerminated(process)) {
            Thread.sleep(100);
            timeout -= 100;
        }

        return isTerminated(process);
    }

    public static boolean silentWaitFor(Process process, long timeout) {

        while(timeout > 0 && !isTerminated(process)) {

            try {
                Thread.sleep(100);
                timeout -= 100;
            } catch (Exception ex) {
                // An interruption ends the wait early and returns the current state; the thread's
                // interrupt flag, cleared by sleep, is not restored.
                return isTerminated(process);
            }
       }

       return  isTerminated(process);
    }
}
