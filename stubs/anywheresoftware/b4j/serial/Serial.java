// Stand-in for the B4J jSerial library: a serial port through jSSC, with streams that end when it is closed.
package anywheresoftware.b4j.serial;

import anywheresoftware.b4a.objects.collections.List;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Drives a jSSC serial port: its input stream polls the port every 5 ms and returns -1 once the
 * port is closed, and SetParams reapplies the last RTS and DTR settings.
 */
public class Serial {
    SerialPort port;
    boolean rts = true, dtr = true;

    public void Initialize(String event) {
    }

    public void Open(String name) throws SerialPortException {
        port = new SerialPort(name);
        port.openPort();
    }

    public void Close() throws SerialPortException {
        if (port != null && port.isOpened()) port.closePort();
    }

    public void setRTS(boolean on) throws SerialPortException {
        port.setRTS(rts = on);
    }

    public void setDTR(boolean on) throws SerialPortException {
        port.setDTR(dtr = on);
    }

    /** Keeps the RTS and DTR lines as they were set. */
    public void SetParams(int baudRate, int dataBits, int stopBits, int parity) throws SerialPortException {
        port.setParams(baudRate, dataBits, stopBits, parity, rts, dtr);
    }

    public InputStream GetInputStream() {
        SerialPort p = port;
        return new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    while (p.isOpened()) {
                        int n = Math.min(p.getInputBufferBytesCount(), len);
                        if (n > 0) {
                            System.arraycopy(p.readBytes(n), 0, b, off, n);
                            return n;
                        }
                        Thread.sleep(5);
                    }
                } catch (SerialPortException | InterruptedException e) {
                    if (p.isOpened()) throw new IOException(e);
                }
                return -1;
            }
        };
    }

    public OutputStream GetOutputStream() {
        SerialPort p = port;
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    if (!p.writeBytes(Arrays.copyOfRange(b, off, off + len))) throw new IOException("write failed");
                } catch (SerialPortException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    public List ListPorts() {
        List l = new List();
        l.Initialize();
        for (String name : SerialPortList.getPortNames()) l.Add(name);
        return l;
    }
}
