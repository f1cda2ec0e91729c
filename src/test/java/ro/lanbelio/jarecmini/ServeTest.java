/*
 * Runs the program against a socat radio and checks four things. The bridge must work both ways.
 * Frames with a bad checksum and command frames must never reach the radio. A command frame must
 * run only its configured script. A silent client must get a heartbeat and then be dropped, after
 * which the server takes new clients again.
 */
package ro.lanbelio.jarecmini;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class ServeTest {
    @Test
    public void bridgesRadioAndClientAndDropsFramesWithWrongChecksum() throws Exception {
        File dir = Harness.newDir();
        int port = Harness.freePort();
        try (Harness.Radio radio = new Harness.Radio(dir); Harness.Program p = Harness.serve(dir, port);
             Harness.Client client = new Harness.Client(port)) {
            Harness.assertBridges(radio, client);
            byte[] bad = Harness.dataFrame(1, "IF;".getBytes());
            // Flips the checksum's low bit and nothing else.
            bad[bad.length - 1] ^= 1;
            client.send(bad);
            assertEquals(0, radio.read(1000).length);
        }
    }

    @Test
    public void commandFrameRunsItsConfiguredCommandOnly() throws Exception {
        File dir = Harness.newDir();
        int port = Harness.freePort();
        File script = new File(dir, "cmd.sh"), ran = new File(dir, "ran.txt");
        // Appends a line per run, so ran.txt counts the runs.
        Files.writeString(script.toPath(), "#!/bin/sh\necho ran >> " + ran + "\n");
        script.setExecutable(true);
        try (Harness.Radio radio = new Harness.Radio(dir); Harness.Program p = Harness.serve(dir, port, "Command05=" + script);
             Harness.Client client = new Harness.Client(port)) {
            client.send(Harness.commandFrame(5));
            byte[] bad = Harness.commandFrame(5);
            // Byte 5 is the checksum, so this code 5 frame fails only its check.
            bad[5] ^= 1;
            client.send(bad);
            // No Command06 is set.
            client.send(Harness.commandFrame(6));
            assertEquals(0, radio.read(2000).length);
            // One line: only the valid code 5 frame ran the script.
            assertEquals("ran\n", Files.readString(ran.toPath()));
        }
    }

    @Test
    public void silentClientGetsHeartbeatThenIsDroppedAndTheServerListensAgain() throws Exception {
        File dir = Harness.newDir();
        int port = Harness.freePort();
        try (Harness.Radio radio = new Harness.Radio(dir); Harness.Program p = Harness.serve(dir, port)) {
            try (Harness.Client silent = new Harness.Client(port)) {
                long start = System.currentTimeMillis();
                // The heartbeat is a one-byte message holding 0.
                assertArrayEquals(new byte[] {0}, silent.receive());
                long heartbeat = System.currentTimeMillis() - start;
                // The bounds put the heartbeat at about 5 s of silence and the drop at about 10 s.
                assertTrue("heartbeat after " + heartbeat, heartbeat > 4500 && heartbeat < 8000);
                assertThrows(EOFException.class, silent::receive);
                long dropped = System.currentTimeMillis() - start;
                assertTrue("dropped after " + dropped, dropped > 9500 && dropped < 13000);
            }
            // Three clients in turn, each with a working bridge, show that the server listens
            // again after every close.
            for (int i = 0; i < 3; i++) {
                try (Harness.Client client = new Harness.Client(port)) {
                    Harness.assertBridges(radio, client);
                    if (i == 1) client.socket.setSoLinger(true, 0); // leaves with a reset: the stream's Error event
                }
            }
        }
    }
}
