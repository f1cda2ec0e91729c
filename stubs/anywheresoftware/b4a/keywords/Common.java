// Stand-in for the B4J runtime library: the keywords that this project's code calls.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;

public class Common {
    public static final boolean True = true, False = false;
    public static final Object Null = null;
    public static final String CRLF = "\n";
    public static final File File = new File();
    public static final DateTime DateTime = new DateTime();

    public static void Log(String s) {
        System.out.println(s);
    }

    public static boolean IsNumber(String s) {
        return s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    }

    public static boolean Not(boolean b) {
        return !b;
    }

    public static long Round(double d) {
        return Math.round(d);
    }

    public static String NumberFormat(double n, int minInt, int maxFrac) {
        java.text.NumberFormat f = java.text.NumberFormat.getInstance(java.util.Locale.US);
        f.setMinimumIntegerDigits(minInt);
        f.setMaximumFractionDigits(maxFrac);
        return f.format(n);
    }

    public static String GetSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static Exception LastException(BA ba) {
        return ba.lastException;
    }

    /** Calls the sub after the current event. */
    public static void CallSubDelayed(BA ba, Object component, String sub) {
        // Looks the sub up among ba's own subs and passes component only as the sender, which
        // raiseEvent2 here ignores; the B4J runtime calls the sub in the given component.
        BA.post(() -> ba.raiseEvent2(component, false, sub, false));
    }

    /** Resumes the sub on the message loop after ms milliseconds. */
    public static void Sleep(BA ba, BA.ResumableSub sub, int ms) {
        BA.postDelayed(() -> {
            try {
                sub.resume(ba, null);
            } catch (Exception e) {
                Log("Error in " + sub.getClass().getSimpleName() + ": " + e);
            }
        }, ms);
    }

    public static void StartMessageLoop(BA ba) throws InterruptedException {
        BA.runLoop();
    }

    public static void ExitApplication() {
        System.exit(0);
    }
}
