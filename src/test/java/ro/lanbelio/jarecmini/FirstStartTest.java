/*
 * Runs the program three times in one folder. With no settings it prompts for a secret, writes
 * jsn.cfg, lists settings and devices, then exits. With port and CAT port set it still exits while
 * bAutostart is false. With bAutostart=true it starts serving and stays up.
 */
package ro.lanbelio.jarecmini;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class FirstStartTest {
    @Test
    public void firstStartWritesSettingsAndReportsThenStartsWhenSet() throws Exception {
        File dir = Harness.newDir();
        String out;
        // The secret comes on standard input, which is closed right after.
        try (Harness.Program p = new Harness.Program(dir, "s3cret\n")) {
            out = p.waitForExit();
        }
        assertTrue(out, out.contains("Enter secret:"));
        assertTrue(out, out.contains("(nwPort") && out.contains("(sCATport)"));
        assertTrue(out, out.contains("Current settings:") && out.contains("Available com ports:"));
        assertTrue(out, out.contains("Available Audio IN devices:") && out.contains("Available Audio OUT devices:"));
        assertTrue(out, out.contains("set bAutostart=true"));
        String cfg = Files.readString(new File(dir, "jsn.cfg").toPath());
        assertTrue(cfg, cfg.contains("sHSecret=" + Harness.sha1Hex("s3cret")));
        assertTrue(cfg, cfg.contains("nwPort=0") && cfg.contains("bAutostart=false") && cfg.contains("sBaudrate=38400"));

        int port = Harness.freePort();
        // config appends, so these lines override the defaults written above.
        Harness.config(dir, "nwPort=" + port, "sCATport=" + new File(dir, "cat"));
        try (Harness.Program p = new Harness.Program(dir, "")) {
            out = p.waitForExit();
        }
        assertFalse(out, out.contains("Please set") || out.contains("Enter secret:"));
        assertTrue(out, out.contains("set bAutostart=true"));

        Harness.config(dir, "bAutostart=true");
        try (Harness.Program p = new Harness.Program(dir, "")) {
            p.waitFor("On TCP/UDP port:" + port);
            assertTrue(p.out.toString(), p.out.indexOf("Listening for connections on the following IPs: ") >= 0);
            // Still alive half a second after listening, unlike the two runs that exited.
            Thread.sleep(500);
            assertTrue(p.process.isAlive());
        }
    }
}
