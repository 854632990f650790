/*
 * Starts the command with stderr merged into stdout and reads all of its output until the stream
 * ends.
 */
package info.selnorex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command in a working folder and returns what it prints.
 */
public class ShellRunner {

    public String exec(String[] command, String workDir) throws IOException {
        // With the two streams merged, one read loop drains everything, so the process cannot
        // stall on a full stderr pipe.
        Process process = new ProcessBuilder(command).directory(new File(workDir)).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        // The output is decoded with the platform's default charset.
        return out.toString();
    }
}
