/*
 * Each test gets a temp folder with its own jsn.cfg and runs the program there as a child JVM on
 * the test's classpath, with its output captured. Radio gives the program a serial port through a
 * socat pseudo-terminal pair, and Client speaks the length-prefixed TCP protocol. dataFrame and
 * commandFrame build the frames a client sends. The tests open the Radio before serve, so dir/cat
 * exists when the program starts.
 */
package ro.lanbelio.jarecmini;

import static org.junit.Assert.fail;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.Arrays;

/** Test helpers: the real program in a folder of its own, the radio's port (socat) and a client. */
class Harness {
    static File newDir() throws IOException {
        return Files.createTempDirectory("jarec").toFile();
    }

    /** Adds settings to jsn.cfg; a later line for a key wins. */
    static void config(File dir, String... lines) throws IOException {
        Files.write(new File(dir, "jsn.cfg").toPath(), Arrays.asList(lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String sha1Hex(String text) throws Exception {
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the program with nwPort, sCATport (the radio's other end) and the given settings. */
    static Program serve(File dir, int port, String... settings) throws Exception {
        // sHSecret=00 gives the secret a value and bAutostart=true makes the program serve; the
        // caller's settings are appended after these, so they win.
        config(dir, "nwPort=" + port, "sCATport=" + new File(dir, "cat"), "sHSecret=00", "bAutostart=true");
        config(dir, settings);
        Program p = new Program(dir, "");
        p.waitFor("On TCP/UDP port:" + port);
        return p;
    }

    static final byte[] REPLY = "FA00014250000;".getBytes();

    /** The bridge works both ways: the radio's bytes reach the client, a data frame's payload the radio. */
    static void assertBridges(Radio radio, Client client) throws Exception {
        radio.write(REPLY);
        org.junit.Assert.assertArrayEquals(REPLY, client.receive());
        // The radio's bytes arrive as one plain message, but the client's bytes must be wrapped in
        // a code 1 data frame for the radio to get them.
        client.send(dataFrame(1, REPLY));
        org.junit.Assert.assertArrayEquals(REPLY, radio.read(1000));
    }

    static class Program implements AutoCloseable {
        final Process process;
        final StringBuffer out = new StringBuffer();
        final Thread reader;

        Program(File dir, String input) throws IOException {
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            // The same java and classpath as the test, run in dir so it finds jsn.cfg and cat
            // there; stderr is merged into the output.
            process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ro.lanbelio.jarecmini.main")
                    .directory(dir).redirectErrorStream(true).start();
            // Closing stdin after the input gives the program end of input; empty input gives it
            // at once.
            try (OutputStream in = process.getOutputStream()) {
                in.write(input.getBytes());
            }
            // Drains the output until the process ends, so the child never blocks on a full pipe.
            reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
                } catch (IOException e) {
                    // ended
                }
            });
            reader.start();
        }

        void waitFor(String text) throws InterruptedException {
            for (int i = 0; i < 200 && out.indexOf(text) < 0; i++) Thread.sleep(50);
            if (out.indexOf(text) < 0) fail("no '" + text + "' in:\n" + out);
        }

        String waitForExit() throws InterruptedException {
            if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) fail("still running:\n" + out);
            reader.join();
            return out.toString();
        }

        public void close() throws InterruptedException {
            process.destroyForcibly().waitFor();
        }
    }

    /** The radio's serial port: a socat pty pair; the program opens dir/cat, the test uses dir/radio. */
    static class Radio implements AutoCloseable {
        final Process socat;
        final FileInputStream in;
        final FileOutputStream out;

        Radio(File dir) throws Exception {
            // Two linked raw pseudo-terminals without echo, symlinked as cat and radio inside dir;
            // bytes written to one come out of the other.
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=cat", "pty,raw,echo=0,link=radio").directory(dir).start();
            File radio = new File(dir, "radio");
            // socat makes the links after it starts, so this waits up to 5 s for both.
            for (int i = 0; i < 100 && !(radio.exists() && new File(dir, "cat").exists()); i++) Thread.sleep(50);
            in = new FileInputStream(radio);
            out = new FileOutputStream(radio);
        }

        void write(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }

        /** What the program wrote to the radio within ms milliseconds. */
        byte[] read(long ms) throws Exception {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // Takes whatever is available every 20 ms until the time is up, so it returns after ms
            // even when nothing came.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
                while (in.available() > 0) got.write(in.read());
            }
            return got.toByteArray();
        }

        public void close() throws Exception {
            socat.destroy();
            socat.waitFor();
        }
    }

    /** A client: each message has a 4-byte big-endian length before it. */
    static class Client implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;

        /** Connects once the server has let go of the last client (retrying while it listens again), and gives
         *  it time to open the radio's port. */
        Client(int port) throws Exception {
            Thread.sleep(300);
            Socket s = null;
            // Retries every 100 ms; the 51st refusal, after about 5 s of waiting, is thrown.
            for (int i = 0; s == null; i++) {
                try {
                    s = new Socket("127.0.0.1", port);
                } catch (java.net.ConnectException e) {
                    if (i == 50) throw e;
                    Thread.sleep(100);
                }
            }
            socket = s;
            Thread.sleep(500);
            // A missing reply fails after 15 s with SocketTimeoutException instead of hanging; the
            // heartbeat test's drop, at under 13 s, fits within it.
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
        }

        void send(byte[] message) throws IOException {
            socket.getOutputStream().write(ByteBuffer.allocate(4 + message.length).putInt(message.length).put(message).array());
        }

        byte[] receive() throws IOException {
            // A closed connection throws EOFException here, which the tests expect when the server
            // drops a client.
            byte[] message = new byte[in.readInt()];
            in.readFully(message);
            return message;
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    /** A data frame: 4 header bytes, the code, the length written as two decimal digits, the payload, the XOR. */
    static byte[] dataFrame(int code, byte... payload) {
        // The decimal count is read as hex, so 14 payload bytes give 0x14; payloads must stay
        // under 100 bytes to fit one byte.
        byte[] head = {0, 0, 0, 0, (byte) code, (byte) Integer.parseInt(String.valueOf(payload.length), 16)};
        ByteBuffer b = ByteBuffer.allocate(head.length + payload.length + 1).put(head).put(payload);
        return withChecksum(b.array());
    }

    /** A command frame: 4 header bytes, the code nn written as two decimal digits, the XOR. */
    static byte[] commandFrame(int nn) {
        // Same scheme for the code: 5 gives 0x05 and 12 gives 0x12; the last 0 is the checksum
        // slot.
        return withChecksum(new byte[] {0, 0, 0, 0, (byte) Integer.parseInt(String.format("%02d", nn), 16), 0});
    }

    static byte[] withChecksum(byte[] frame) {
        // XORs every byte before the last into the last, which starts at 0, so commandFrame(5)
        // ends 05 05 and the XOR over a whole frame is 0.
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
        return frame;
    }
}
