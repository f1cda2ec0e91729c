// Stand-in for the B4J runtime library: reads a stream on its own thread and raises NewData, Terminated or
// Error on the message loop; with a prefix, each message has a 4-byte length before it, both ways.
package anywheresoftware.b4a.randomaccessfile;

import anywheresoftware.b4a.BA;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AsyncStreams {
    BA ba;
    String event;
    DataInputStream in;
    OutputStream out;
    ByteOrder order;
    volatile Object session;

    public void Initialize(BA ba, InputStream in, OutputStream out, String event) {
        start(ba, in, out, event, null);
    }

    public void InitializePrefix(BA ba, InputStream in, boolean littleEndian, OutputStream out, String event) {
        start(ba, in, out, event, littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    void start(BA ba, InputStream in, OutputStream out, String event, ByteOrder order) {
        Close();
        this.ba = ba;
        this.event = event;
        this.in = new DataInputStream(in);
        this.out = out;
        this.order = order;
        Object s = session = new Object();
        BA.daemon(() -> read(s)).start();
    }

    void read(Object s) {
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                byte[] data;
                if (order != null) {
                    byte[] length = new byte[4];
                    in.readFully(length);
                    data = new byte[ByteBuffer.wrap(length).order(order).getInt()];
                    in.readFully(data);
                } else {
                    int n = in.read(buffer);
                    if (n < 0) throw new EOFException();
                    data = Arrays.copyOf(buffer, n);
                }
                raise(s, "_newdata", data);
            }
        } catch (EOFException e) {
            raise(s, "_terminated");
        } catch (IOException e) {
            raise(s, "_error");
        }
    }

    void raise(Object s, String what, Object... params) {
        BA.post(() -> {
            if (session == s) ba.raiseEvent2(this, false, event + what, false, params);
        });
    }

    /**
     * Writes and flushes on the calling thread and returns nothing in this stub; in B4J, Write
     * only queues the data for a writer thread and returns false when that queue is full.
     */
    public void Write(byte[] data) {
        Object s = session;
        if (s == null) return;
        try {
            if (order != null) out.write(ByteBuffer.allocate(4).order(order).putInt(data.length).array());
            out.write(data);
            out.flush();
        } catch (IOException e) {
            raise(s, "_error");
        }
    }

    public boolean IsInitialized() {
        return session != null;
    }

    /** Closes both streams; no event is raised after it. */
    public void Close() {
        if (session == null) return;
        session = null;
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
