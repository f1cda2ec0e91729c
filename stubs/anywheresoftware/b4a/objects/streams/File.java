// Stand-in for the B4J runtime library: files of the program's folder and settings maps (key=value text).
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.objects.collections.Map;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class File {
    public String getDirApp() {
        // The working directory stands in for the app folder in this stub; in B4J, DirApp is the
        // application's own folder, which need not be the working directory.
        return System.getProperty("user.dir");
    }

    public boolean Exists(String dir, String name) {
        return new java.io.File(dir, name).exists();
    }

    public boolean IsDirectory(String dir, String name) {
        return new java.io.File(dir, name).isDirectory();
    }

    public void MakeDir(String dir, String name) {
        new java.io.File(dir, name).mkdirs();
    }

    public Map ReadMap(String dir, String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(new java.io.File(dir, name)), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Map m = new Map();
        m.Initialize();
        for (String k : p.stringPropertyNames()) m.Put(k, p.getProperty(k));
        return m;
    }

    public void WriteMap(String dir, String name, Map m) throws IOException {
        Properties p = new Properties();
        m.map().forEach((k, v) -> p.setProperty(String.valueOf(k), String.valueOf(v)));
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new java.io.File(dir, name)), StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    public static class TextReaderWrapper {
        BufferedReader reader;

        public void Initialize(InputStream in) {
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        public String ReadLine() throws IOException {
            return reader.readLine();
        }
    }
}
