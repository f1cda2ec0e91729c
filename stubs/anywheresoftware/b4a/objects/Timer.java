// Stand-in for the B4J runtime library: a timer that raises Tick on the message loop.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import java.util.concurrent.ScheduledFuture;

public class Timer {
    BA ba;
    String event;
    long interval;
    ScheduledFuture<?> ticks;
    volatile int generation;

    public void Initialize(BA ba, String event, long ms) {
        setEnabled(false);
        this.ba = ba;
        this.event = event + "_tick";
        interval = ms;
    }

    public void setEnabled(boolean enabled) {
        int g = ++generation;
        if (ticks != null) ticks.cancel(false);
        ticks = enabled ? BA.postEvery(() -> {
            if (g == generation) ba.raiseEvent2(this, false, event, false);
        }, interval) : null;
    }
}
