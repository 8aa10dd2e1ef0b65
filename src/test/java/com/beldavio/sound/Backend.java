package com.beldavio.sound;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the backend stand-in (stubs/backend/server.py) once per test JVM on the port that the
 * server.host property names, and stops it when the JVM ends.
 */
public final class Backend {

    private static final File SUBSCRIPTIONS = new File("target/backend-subscriptions.txt");

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        // Takes the text after the last colon as the port, e.g. "localhost:8080" gives 8080.
        int port = Integer.parseInt(System.getProperty("server.host").replaceAll(".*:", ""));
        // A server already listening is reused, so repeated calls across test classes start it
        // only once.
        if (isUp(port)) {
            return;
        }
        // Starts from an empty subscription list so marks from an earlier run do not carry over.
        SUBSCRIPTIONS.delete();
        final Process process = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", String.valueOf(port),
                "--subscriptions", SUBSCRIPTIONS.getAbsolutePath(), "--quiet", "--exit-with-parent").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits up to 100 x 100 ms, about 10 s, and then returns even if the port never opened.
        for (int i = 0; i < 100 && !isUp(port); i++) {
            Thread.sleep(100);
        }
    }

    /** The test's own call that marks an account as subscribed. */
    public static void markSubscribed(String username) throws IOException {
        // Appends one username per line to the file the server was given in start.
        try (FileWriter writer = new FileWriter(SUBSCRIPTIONS, true)) {
            writer.write(username + "\n");
        }
    }

    private static boolean isUp(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
