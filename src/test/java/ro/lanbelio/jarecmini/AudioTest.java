/*
 * Checks audio both ways over UDP against a program run with audio on. exchange plays the sender:
 * it sends 132-byte packets, each a four-byte little-endian sequence number and 64 samples of a 1
 * kHz tone, paced in real time, and collects the packets that come back. hasTone then searches the
 * returned samples for that tone. A second client must also get audio back.
 */
package ro.lanbelio.jarecmini;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class AudioTest {
    static final int RATE = 8000, TONE = 1000;

    /** Sends the tone in numbered packets, in real time, until the wanted number of packets came back (at most
     *  10 s); returns what came back, its numbers checked. */
    static ByteBuffer exchange(DatagramSocket udp, int port, int wanted) throws Exception {
        // Ten seconds of 16-bit mono at 8000 Hz: 160000 bytes, the payload of 1250 packets.
        ByteBuffer got = ByteBuffer.allocate(RATE * 2 * 10).order(ByteOrder.LITTLE_ENDIAN);
        int last = -1, received = 0;
        // A 1 ms timeout lets the receive loop keep checking the clock.
        udp.setSoTimeout(1);
        long start = System.currentTimeMillis();
        for (int seq = 1; seq <= 1250 && received < wanted; seq++) {
            ByteBuffer b = ByteBuffer.allocate(132).order(ByteOrder.LITTLE_ENDIAN).putInt(seq);
            for (int i = 0; i < 64; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * TONE * ((seq - 1) * 64 + i) / RATE)));
            udp.send(new DatagramPacket(b.array(), 132, InetAddress.getLoopbackAddress(), port));
            // 64 samples at 8000 Hz last 8 ms, so packet seq is due at seq times 8 ms, and the
            // loop receives until then.
            while (System.currentTimeMillis() - start < seq * 8L) {
                DatagramPacket in = new DatagramPacket(new byte[200], 200);
                try {
                    udp.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                assertEquals(132, in.getLength());
                ByteBuffer packet = ByteBuffer.wrap(in.getData(), 0, 132).order(ByteOrder.LITTLE_ENDIAN);
                int n = packet.getInt();
                // The first number may be anything; after that each must be one more.
                assertTrue("packet " + n + " after " + last, last < 0 || n == last + 1);
                last = n;
                received++;
                // getInt moved the position past the number, so only the 128 audio bytes are kept.
                got.put(packet);
            }
        }
        assertTrue("packets: " + received, received >= wanted);
        return got.flip();
    }

    /** Whether a window of the recording holds the tone: loud enough, and nearly all its energy at the tone. */
    static boolean hasTone(ByteBuffer audio) {
        int n = 256;
        for (int w = 0; w + n * 2 <= audio.limit(); w += n * 2) {
            double s = 0, c = 0, energy = 0;
            for (int i = 0; i < n; i++) {
                double x = audio.getShort(w + i * 2);
                s += x * Math.sin(2 * Math.PI * TONE * i / RATE);
                c += x * Math.cos(2 * Math.PI * TONE * i / RATE);
                energy += x * x;
            }
            // Requires mean power above 1e5 (about 316 RMS) and the tone's share of the energy
            // above 0.8; 256 samples hold exactly 32 periods of 1000 Hz, so a pure tone scores 1.
            if (energy / n > 1e5 && 2 * (s * s + c * c) / (n * energy) > 0.8) return true;
        }
        return false;
    }

    @Test
    public void playsClientAudioAndSendsRecordedAudioBack() throws Exception {
        File dir = Harness.newDir();
        int port = Harness.freePort();
        try (Harness.Radio radio = new Harness.Radio(dir); Harness.Program p = Harness.serve(dir, port, "bUseAudio=true")) {
            try (Harness.Client client = new Harness.Client(port); DatagramSocket udp = new DatagramSocket()) {
                assertTrue("no tone came back", hasTone(exchange(udp, port, 250)));
            }
            try (Harness.Client client = new Harness.Client(port); DatagramSocket udp = new DatagramSocket()) {
                exchange(udp, port, 50);
            }
        }
    }
}
