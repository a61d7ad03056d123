package standin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/** Test helper: the stand-in server started as the README says, driven by typed lines. */
final class StandIn implements AutoCloseable {
    /**
     * Shared across runs and test classes: filled by close and copied into each new run folder by
     * start.
     */
    private static final Path LIBS = Path.of("target", "libs-cache");
    final Path dir;
    final int port;
    private final Process process;
    private final PrintWriter in;
    /**
     * Every output line so far, guarded by its own monitor, which also carries the notifyAll that
     * wakes await.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * Index of the first line not yet matched; changed only while holding the lock on out.
     */
    private int cursor;

    private StandIn(Path dir, int port, String... args) throws IOException {
        this.dir = dir;
        this.port = port;
        List<String> command = new ArrayList<>(List.of("bash", "stubs/start"));
        command.addAll(List.of(args));
        // Merging stderr puts error output into the same ordered list that awaits search.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("YUPAY_RUN", dir.toAbsolutePath().toString());
        process = builder.start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (out) {
                        out.add(line);
                        out.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a server that never closes its output cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A new run folder with the bundled config.yml, its callback port free, changed by edit. */
    static Path folder(String name, UnaryOperator<String> edit) throws IOException {
        Path dir = Files.createTempDirectory(Path.of("target"), name);
        Path data = Files.createDirectories(dir.resolve("plugins/YuPay"));
        int port;
        // Binding port 0 asks the OS for a free port, which is released again before the server
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Every "port: 8080" in the bundled file becomes the new port before edit runs, so edit
        // sees the changed text.
        String config = Files.readString(Path.of("src/main/resources/config.yml")).replace("port: 8080", "port: " + port);
        Files.writeString(data.resolve("config.yml"), edit.apply(config));
        return dir;
    }

    static StandIn start(Path dir, String... args) throws IOException {
        Path libs = Files.createDirectories(dir.resolve("plugins/YuPay/libs"));
        File[] cached = LIBS.toFile().listFiles();
        // listFiles gives null while the cache folder does not exist yet, as on the first run.
        for (File jar : cached == null ? new File[0] : cached) {
            Files.copy(jar.toPath(), libs.resolve(jar.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        String config = Files.readString(dir.resolve("plugins/YuPay/config.yml"));
        // The greedy leading .* makes the last line reading "  port: N" win; with no such line,
        // replaceAll returns the whole text and parseInt throws.
        int port = Integer.parseInt(config.replaceAll("(?s).*\\n  port: (\\d+).*", "$1"));
        StandIn server = new StandIn(dir, port, args);
        // Returning only after Done lets tests inspect the startup log straight away.
        server.await("Done");
        return server;
    }

    void send(String line) {
        in.println(line);
    }

    /** Waits for the next line holding text, and moves past it. */
    String await(String text) {
        // Each call gets 60 seconds; on timeout the failure shows the last 60 lines.
        long end = System.currentTimeMillis() + 60_000;
        synchronized (out) {
            while (true) {
                // Scans only from the cursor, so a line matched once is not matched again; a match
                // sets the cursor just past it.
                for (int i = cursor; i < out.size(); i++) {
                    if (out.get(i).contains(text)) {
                        cursor = i + 1;
                        return out.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("no line with \"" + text + "\" in:\n" + String.join("\n", out.subList(Math.max(0, out.size() - 60), out.size())));
                }
                try {
                    // wait releases the lock so the reader can add lines, and returns on notifyAll
                    // or after the time left.
                    out.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    fail(e);
                }
            }
        }
    }

    /** Waits for a line holding each text, in any order, and moves past the last of them. */
    void awaitEach(String... texts) {
        int from, last;
        synchronized (out) {
            from = last = cursor;
        }
        for (String text : texts) {
            synchronized (out) {
                cursor = from;
            }
            await(text);
            synchronized (out) {
                last = Math.max(last, cursor);
            }
        }
        synchronized (out) {
            // Unmatched lines before the furthest match are skipped as well.
            cursor = last;
        }
    }

    /** Sends the line, then waits for the text. */
    String ask(String line, String text) {
        send(line);
        return await(text);
    }

    /** Every line printed so far. */
    String all() {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    /**
     * Counter for marker lines, so each run waits for its own marker.
     */
    private int marks;

    /** Sends the line and returns what it printed on the main thread, up to a marker line. */
    String run(String line) {
        int from;
        synchronized (out) {
            from = cursor;
        }
        send(line);
        // The server answers an unknown line with "Unknown line: #n"; as lines are handled in
        // order, everything the command printed comes before it.
        ask("#" + ++marks, "Unknown line: #" + marks);
        synchronized (out) {
            // From the cursor as it stood before sending up to, but not including, the marker
            // line; earlier lines not yet awaited are included too.
            return String.join("\n", out.subList(from, cursor - 1));
        }
    }

    @Override
    public void close() throws Exception {
        send("stop");
        // A process still running after 60 seconds is killed.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Path libs = dir.resolve("plugins/YuPay/libs");
        // The cache is filled only when absent, so the first run's libraries serve the later ones.
        if (!Files.exists(LIBS) && Files.exists(libs)) {
            Files.createDirectories(LIBS);
            try (var jars = Files.list(libs)) {
                for (Path jar : (Iterable<Path>) jars::iterator) {
                    Files.copy(jar, LIBS.resolve(jar.getFileName()));
                }
            }
        }
    }
}
