package spry.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * The stack trace of t as it would be printed.
     */
    public static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        // The trace includes causes and suppressed exceptions, as printStackTrace prints them.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
