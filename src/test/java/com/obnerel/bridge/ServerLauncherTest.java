/*
 * Runs ServerLauncher against a temporary project folder and venv. The tests cover its health
 * probe, a launch whose output and log rotation can be read back, and a launch with no
 * interpreter. configure writes the shared config once, pointing the server at port 18601, and all
 * three tests share the one launcher and the paths held in the static fields.
 */
package com.obnerel.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerLauncherTest {
    @TempDir
    static Path dir;
    static Path python;
    static Path logs;
    static ServerLauncher launcher;

    @BeforeAll
    static void configure() throws IOException {
        python = dir.resolve("venv/bin/python");
        logs = dir.resolve("project/data/logs");
        Files.createDirectories(python.getParent());
        Files.createDirectories(dir.resolve("project"));
        Path config = Path.of(System.getProperty("user.home"), ".obnerel", "config.json");
        Files.createDirectories(config.getParent());
        // python_path names the project folder, under which data/logs is used, and venv_path names
        // the venv whose bin/python the launcher runs, as the two launch tests show.
        Files.writeString(config, "{\"local_mode\": false, \"server_url\": \"ws://localhost:18601\", \"server_port\": 18601, "
                + "\"python_path\": \"" + dir.resolve("project") + "\", \"venv_path\": \"" + dir.resolve("venv") + "\"}");
        launcher = new ServerLauncher(Config.load());
    }

    @Test
    void healthCheckNeedsStatus200() throws IOException {
        // Nothing listens on 18601 yet, so the probe fails on the connection itself.
        assertFalse(launcher.healthCheck());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18601), 0);
        server.start();
        try {
            // A listener with no /health context answers 404, which still counts as unhealthy;
            // only a 200 passes.
            assertFalse(launcher.healthCheck());
            server.createContext("/health", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            assertTrue(launcher.healthCheck());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void launchRunsUvicornIntoTheLogAndKeepsFiveArchives() throws Exception {
        // The interpreter is a shell script that prints its arguments, so server.log ends up
        // holding exactly the command line the launcher built.
        Files.writeString(python, "#!/bin/sh\necho \"$@\"\n");
        assertTrue(python.toFile().setExecutable(true));
        Files.createDirectories(logs);
        Files.writeString(logs.resolve("server.log"), "previous run\n");
        // Six older archives plus the previous server.log make seven once launch rotates it;
        // keeping five drops the two whose names sort first, those ending in days 1 and 2.
        for (int day = 1; day <= 6; day++) {
            Files.writeString(logs.resolve("server-2020-01-0" + day + "_00-00-00.log"), "old");
        }

        launcher.launchServer();
        // Polls for up to 5 s (100 × 50 ms) so that the script has exited and its output is in the
        // log before it is read.
        for (int i = 0; i < 100 && launcher.isProcessRunning(); i++) Thread.sleep(50);

        assertEquals("-m uvicorn src.server.main:app --port 18601 --host 127.0.0.1\n", Files.readString(logs.resolve("server.log")));
        List<String> archives;
        try (Stream<Path> files = Files.list(logs)) {
            archives = files.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("server-")).sorted().toList();
        }
        assertEquals(5, archives.size());
        assertEquals("server-2020-01-03_00-00-00.log", archives.get(0));
        // The newest archive sorts last and holds the old server.log text, so the old log is moved
        // aside before the new output is written.
        assertEquals("previous run\n", Files.readString(logs.resolve(archives.get(4))));
    }

    @Test
    void missingInterpreterFailsBeforeTouchingLogs() throws IOException {
        Files.deleteIfExists(python);
        // Removing server.log first lets the test show that a missing interpreter is reported
        // before any log is opened or rotated.
        Files.deleteIfExists(logs.resolve("server.log"));
        IOException e = assertThrows(IOException.class, launcher::launchServer);
        assertTrue(e.getMessage().startsWith("Python executable not found"));
        assertFalse(Files.exists(logs.resolve("server.log")));
        assertFalse(launcher.isProcessRunning());
    }
}
