package kd.fi.fea.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /** The throwable's message followed by its full stack trace (causes included). */
    public static String toString(Throwable t) {
        if (t == null) {
            // Null gives an empty string, not "null".
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        // printStackTrace also starts with the class and message, so a set message appears twice.
        if (t.getMessage() != null) {
            printer.println(t.getMessage());
        }
        t.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }
}
