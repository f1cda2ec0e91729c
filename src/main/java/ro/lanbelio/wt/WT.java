/*
 * Wraps javax.sound.sampled for one recording line and one playing line. getAudioDevices must run
 * first, because it fills mixers in step with the strings it returns and Initialize opens lines by
 * those indexes. Recording runs on a daemon thread that hands each 128-byte block to ba as a
 * send_udppacket event. stop ends that thread and closes both lines.
 */
package ro.lanbelio.wt;

import anywheresoftware.b4a.BA;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import javax.sound.sampled.*;

// Audio devices, recording and playing on javax.sound.sampled, and the machine's addresses.
public class WT {
public boolean ptt = false;
private final ArrayList<Mixer.Info> mixers = new ArrayList<Mixer.Info>();
private BA ba;
private TargetDataLine recLine;
private SourceDataLine playLine;
private volatile boolean recording = false;

// one entry per usable direction of each mixer: I (records) or O (plays), its index as two digits, the mixer name
public String[] getAudioDevices() {
ArrayList<String> devices = new ArrayList<String>();
mixers.clear();
for (Mixer.Info info : AudioSystem.getMixerInfo()) {
Mixer mixer = AudioSystem.getMixer(info);
boolean in = mixer.isLineSupported(new Line.Info(TargetDataLine.class));
boolean out = mixer.isLineSupported(new Line.Info(SourceDataLine.class));
// Gives I, O, both, or a single U when the mixer supports neither direction, and each entry takes
// one index.
for (String kind : new String[] {in ? "I" : null, out ? "O" : null, in || out ? null : "U"}) {
if (kind == null) continue;
// The index is the entry's position, so the third entry starts I02 or O02; from 100 on it takes
// three digits.
devices.add(kind + String.format("%02d", devices.size()) + info.getName());
mixers.add(info);
}
}
return devices.toArray(new String[0]);
}

public String getAllLocalIPs() throws Exception {
ArrayList<String> ips = new ArrayList<String>();
for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
ni.inetAddresses().forEach(a -> ips.add(a.toString()));
}
return String.join(",", ips);
}

// opens the recording line of entry in and the playing line of entry out; true when both opened
public boolean Initialize(BA ba, float rate, int bits, int channels, int in, int out, boolean started) throws Exception {
this.ba = ba;
stop();
AudioFormat format = new AudioFormat(rate, bits, channels, true, false);
try {
recLine = (TargetDataLine) AudioSystem.getMixer(mixers.get(in)).getLine(new DataLine.Info(TargetDataLine.class, format));
recLine.open(format);
playLine = (SourceDataLine) AudioSystem.getMixer(mixers.get(out)).getLine(new DataLine.Info(SourceDataLine.class, format));
playLine.open(format);
return true;
} catch (LineUnavailableException | IllegalArgumentException | IndexOutOfBoundsException e) {
ba.post("debug_cb", "Audio: " + e);
stop();
return false;
}
}

public void startPlay() {
playLine.start();
}

// reads 128 bytes at a time and raises send_udppacket with them
public void startRec() {
// Kept locally: stop() nulls the field but closes this line, which ends the loop.
final TargetDataLine line = recLine;
recording = true;
line.start();
Thread t = new Thread(() -> {
try {
while (recording && line.isOpen()) {
byte[] data = new byte[128];
int n = 0;
while (n < data.length && recording) n += line.read(data, n, data.length - n);
// A new array each round, so a posted block is never overwritten; a partial block left by stop is
// not sent.
if (recording) ba.post("send_udppacket", (Object) data);
}
} catch (Exception e) {
ba.post("debug_cb", "Audio: " + e);
}
});
t.setDaemon(true);
t.start();
}

public void PlayAudioData(byte[] data) {
if (playLine != null && playLine.isOpen()) playLine.write(data, 0, data.length);
}

public void stop() {
recording = false;
for (DataLine line : new DataLine[] {recLine, playLine}) {
if (line != null) {
line.stop();
line.close();
}
}
recLine = null;
playLine = null;
}
}
