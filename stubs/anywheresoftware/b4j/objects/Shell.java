// Stand-in for the B4J runtime library: runs a program on its own thread and raises ProcessCompleted
// (success, exit code, stdout, stderr) on the message loop.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Shell {
    String event;
    ArrayList<String> command = new ArrayList<>();

    public void Initialize(String event, String program, List args) {
        this.event = event + "_processcompleted";
        command.clear();
        command.add(program);
        if (args.getObject() != null) for (int i = 0; i < args.getSize(); i++) command.add(String.valueOf(args.Get(i)));
    }

    public void Run(BA ba, long timeoutMs) {
        BA.daemon(() -> {
            boolean success = false;
            int exitCode = -1;
            String stdout = "", stderr = "";
            try {
                File out = File.createTempFile("shell", ".out"), err = File.createTempFile("shell", ".err");
                Process p = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
                // A timeout of -1 stops the process at once in this stub, because waitFor then
                // returns false straight away; in B4J, -1 turns the timeout off.
                success = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
                if (success) exitCode = p.exitValue();
                else p.destroyForcibly();
                stdout = Files.readString(out.toPath());
                stderr = Files.readString(err.toPath());
                out.delete();
                err.delete();
            } catch (Exception e) {
                stderr = e.toString();
            }
            ba.post(event, success, exitCode, stdout, stderr);
        }).start();
    }
}
