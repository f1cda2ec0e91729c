// Stand-in for the B4J runtime library (not served by any registry): events, message loop and conversions,
// written from the calls of this project's code.
package anywheresoftware.b4a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.*;

public abstract class BA {
    static final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    static volatile boolean looping;
    final HashMap<String, Method> subs = new HashMap<>();
    public Exception lastException;

    public abstract static class ResumableSub {
        public int state, catchState;
        public abstract void resume(BA ba, Object[] result) throws Exception;
    }

    public void loadHtSubs(Class<?> c) {
        for (Method m : c.getMethods()) if (m.getName().startsWith("_")) subs.put(m.getName().toLowerCase(), m);
    }

    /** Calls the sub _event (lower case) now; a missing sub is ignored, an error in it is logged. */
    public Object raiseEvent2(Object sender, boolean b, String event, boolean throwError, Object... params) {
        Method m = subs.get("_" + event.toLowerCase());
        if (m == null) return null;
        try {
            return m.invoke(null, params);
        } catch (InvocationTargetException e) {
            logError(m.getName(), e.getCause());
        } catch (Exception e) {
            logError(m.getName(), e);
        }
        return null;
    }

    static void logError(String where, Throwable e) {
        System.out.println("Error in " + where + ": " + e);
    }

    /** Raises the event on the message loop, one at a time. */
    public void post(String event, Object... params) {
        post(() -> raiseEvent2(null, false, event, false, params));
    }

    public static void post(Runnable r) {
        queue.add(r);
    }

    public static void postDelayed(Runnable r, long ms) {
        scheduler.schedule(() -> post(r), ms, TimeUnit.MILLISECONDS);
    }

    public static ScheduledFuture<?> postEvery(Runnable r, long ms) {
        return scheduler.scheduleAtFixedRate(() -> post(r), ms, ms, TimeUnit.MILLISECONDS);
    }

    public static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    /** Runs the message loop on this thread; returns at once when it already runs. */
    public static void runLoop() throws InterruptedException {
        if (looping) return;
        looping = true;
        while (true) queue.take().run();
    }

    public void setLastException(Exception e) {
        lastException = e;
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static double ObjectToNumber(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).trim());
    }

    public static boolean ObjectToBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equals(o);
    }

    public static char ObjectToChar(Object o) {
        return o instanceof Character ? (Character) o : String.valueOf(o).charAt(0);
    }

    public static String NumberToString(double d) {
        return d == (long) d ? Long.toString((long) d) : Double.toString(d);
    }

    public static int switchObjectToInt(Object test, Object... values) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(test)) return i;
        return -1;
    }

    public static String TypeToString(Object o, boolean b) {
        StringBuilder s = new StringBuilder("[");
        for (java.lang.reflect.Field f : o.getClass().getFields()) {
            try {
                s.append(s.length() > 1 ? ", " : "").append(f.getName()).append('=').append(f.get(o));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return s.append(']').toString();
    }

    /** The generated code's hidden strings: this stand-in decodes none of them. */
    public static String __b(byte[] data, int key) {
        return "";
    }
}
