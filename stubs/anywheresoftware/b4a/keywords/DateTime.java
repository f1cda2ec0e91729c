// Stand-in for the B4J runtime library: the clock and its date and time formats.
package anywheresoftware.b4a.keywords;

import java.text.SimpleDateFormat;

public class DateTime {
    static SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy"), time = new SimpleDateFormat("HH:mm:ss");

    public static long getNow() {
        return System.currentTimeMillis();
    }

    public static void setDateFormat(String pattern) {
        date = new SimpleDateFormat(pattern);
    }

    public static void setTimeFormat(String pattern) {
        time = new SimpleDateFormat(pattern);
    }

    public static String Date(long ticks) {
        return date.format(ticks);
    }

    public static String Time(long ticks) {
        return time.format(ticks);
    }
}
