/*
 * Starts the client in a JVM of its own, with its own user.home, and drives it through commands on
 * stdin. Every stdout line is collected into a list that the waiting methods scan. await and frame
 * match only by substring, and they time out after 20 s with the whole output and client.log in
 * the failure. close asks the process to quit and kills it if it lingers.
 */
package com.obnerel.bridge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The mod started as its users start it: the stand-in client in a JVM of its own, with a home
 * folder of its own, driven by commands on standard input.
 */
final class StandInClient implements AutoCloseable {
    final Path home;
    private final Process process;
    private final PrintWriter in;
    /**
     * Copy-on-write, so the reader thread can append while the test thread reads by index.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    StandInClient(Path home, String configJson) throws IOException {
        this.home = home;
        // With null, no config is written, and the mod meets an empty home as on a first start.
        if (configJson != null) {
            Files.createDirectories(home.resolve(".obnerel"));
            Files.writeString(home.resolve(".obnerel/config.json"), configJson);
        }
        // Uses the same java binary and classpath as the test JVM; only user.home differs, which
        // moves ~/.obnerel into the temporary folder.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main");
        // stderr goes to client.log, which log() reads back for failure messages.
        pb.redirectError(home.resolve("client.log").toFile());
        process = pb.start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a client that never closes its stdout cannot keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks the constructor until the client prints its ready line, so that commands sent
        // afterwards are not lost.
        await("[CLIENT] Ready");
    }

    void send(String... commands) {
        for (String command : commands) in.println(command);
    }

    /** Waits for an output line containing the text. */
    String await(String text) {
        return awaitFrom(0, text);
    }

    /**
     * Starting at from lets callers skip lines printed before their command. fail throws, so
     * nothing is returned on a timeout.
     */
    private String awaitFrom(int from, String text) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = from; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) return lines.get(i);
            }
            sleep(50);
        }
        return fail("No line with '" + text + "' in:\n" + String.join("\n", lines) + "\nLog:\n" + log());
    }

    long count(String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    /** The draw calls of the next frame, one a line. */
    String frame() {
        // Recording the size before sending means an older frame can never be returned.
        int from = lines.size();
        send("screen");
        awaitFrom(from, "[END FRAME]");
        // The snapshot keeps indexes fixed while the reader goes on appending.
        List<String> all = List.copyOf(lines);
        int start = from;
        while (!all.get(start).startsWith("[FRAME]")) start++;
        // The end is found inside the sublist that starts at the [FRAME] line, shifted back by
        // start, plus one to include the [END FRAME] line; start 10 with the end at 3 in the
        // sublist gives subList(10, 14).
        return String.join("\n", all.subList(start, all.subList(start, all.size()).indexOf("[END FRAME]") + start + 1));
    }

    /** Frames until one contains the text. */
    String awaitFrame(String text) {
        String frame = "";
        // Takes a fresh frame every 100 ms until one matches or 20 s pass.
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; sleep(100)) {
            frame = frame();
            if (frame.contains(text)) return frame;
        }
        return fail("No frame with '" + text + "'; last:\n" + frame + "\nLog:\n" + log());
    }

    String log() {
        try {
            return Files.readString(home.resolve("client.log"));
        } catch (IOException e) {
            return e.toString();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        send("quit");
        // Allows 15 s for a clean quit before killing the process.
        if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
