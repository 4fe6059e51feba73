/*
 * Starts, probes and stops a companion server process that runs uvicorn from a configured Python
 * virtual environment. BridgeMod first calls healthCheck(), and only when that fails and both
 * paths are set does it call launchServer(), which validates the paths, rotates the previous log
 * and starts the process with its output sent to data/logs/server.log under python_path. The
 * started Process is kept so isProcessRunning() and shutdown() can act on it; a server that was
 * found already running was not started here, so shutdown() leaves it alone.
 */
package com.obnerel.bridge;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the Python companion server process lifecycle.
 * Handles health checks, auto-launch, and shutdown.
 */
public class ServerLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeMod.MOD_ID);
    /**
     * Used for both the connect and the read timeout, so an unresponsive server can make
     * healthCheck take about four seconds before it reports false.
     */
    private static final int HEALTH_CHECK_TIMEOUT_MS = 2000;
    private static final int MAX_ARCHIVED_LOGS = 5;
    private static final DateTimeFormatter LOG_DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * Null until launchServer() succeeds, and it stays null when the server was found already
     * running, which makes isProcessRunning() false and shutdown() do nothing.
     */
    private Process serverProcess;
    private final Config config;

    public ServerLauncher(Config config) {
        this.config = config;
    }

    /** Checks if the server is already running by hitting the health endpoint. */
    public boolean healthCheck() {
        try {
            URI uri = URI.create(config.getHttpBaseUrl() + "/health");
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HEALTH_CHECK_TIMEOUT_MS);
            conn.setReadTimeout(HEALTH_CHECK_TIMEOUT_MS);
            int status = conn.getResponseCode();
            conn.disconnect();
            // Only an HTTP 200 counts as running; any other status is treated as down.
            return status == 200;
        } catch (Exception e) {
            // Refused connections, timeouts and malformed URLs all count as not running, which
            // lets BridgeMod go on to try a launch.
            return false;
        }
    }

    /**
     * Launches the Python companion server as a managed process.
     * Logs output to {python_path}/data/logs/server.log
     */
    public void launchServer() throws IOException {
        String pythonPath = config.getPythonPath();
        String venvPath = config.getVenvPath();

        // These repeat BridgeMod's emptiness check so a direct call fails fast with
        // IllegalStateException; a missing executable or working directory raises IOException
        // instead.
        if (pythonPath == null || pythonPath.isEmpty()) {
            throw new IllegalStateException("python_path is not configured in ~/.obnerel/config.json");
        }
        if (venvPath == null || venvPath.isEmpty()) {
            throw new IllegalStateException("venv_path is not configured in ~/.obnerel/config.json");
        }

        // Windows venvs keep the interpreter at Scripts\python.exe and other systems at
        // bin/python.
        String pythonExe = getPythonExecutable(venvPath);
        File pythonFile = new File(pythonExe);
        if (!pythonFile.exists()) {
            throw new IOException("Python executable not found at: " + pythonExe);
        }

        File workDir = new File(pythonPath);
        if (!workDir.isDirectory()) {
            throw new IOException("python_path directory not found: " + pythonPath);
        }

        // Set up log file path
        Path logFile = Path.of(pythonPath, "data", "logs", "server.log");
        // Creates data/logs and any missing parents, since both the rotation and the output
        // redirect need the directory to exist.
        Files.createDirectories(logFile.getParent());

        // Rotate old logs before starting
        rotateLogs(logFile);

        LOGGER.info("[ObneRel] Launching companion server: {} -m uvicorn src.server.main:app --port {} --host 127.0.0.1",
                pythonExe, config.getServerPort());
        LOGGER.info("[ObneRel] Working directory: {}", pythonPath);
        LOGGER.info("[ObneRel] Log file: {}", logFile);

        // Build command — use arch -arm64 on macOS
        String os = System.getProperty("os.name", "").toLowerCase();
        ProcessBuilder pb;
        if (os.contains("mac")) {
            // On macOS the interpreter is started through arch -arm64 so it runs as arm64.
            pb = new ProcessBuilder(
                "arch", "-arm64", pythonExe, "-m", "uvicorn",
                "src.server.main:app",
                "--port", String.valueOf(config.getServerPort()),
                "--host", "127.0.0.1"
            );
        } else {
            pb = new ProcessBuilder(
                pythonExe, "-m", "uvicorn",
                "src.server.main:app",
                "--port", String.valueOf(config.getServerPort()),
                "--host", "127.0.0.1"
            );
        }
        pb.directory(workDir);
        // Redirect.to replaces the file's contents, and redirectErrorStream sends stderr into the
        // same file, so server.log holds this launch's combined output.
        pb.redirectOutput(ProcessBuilder.Redirect.to(logFile.toFile()));
        pb.redirectErrorStream(true);

        // start() throws IOException if the command cannot be run; BridgeMod catches it and shows
        // the message in chat.
        serverProcess = pb.start();
        LOGGER.info("[ObneRel] Companion server process started (PID: {})", serverProcess.pid());
    }

    /**
     * Rotates server logs: archives the old server.log with a timestamp,
     * keeps only the last MAX_ARCHIVED_LOGS archives.
     */
    private void rotateLogs(Path logFile) {
        try {
            // An absent or empty log is left in place, so repeated launches that wrote nothing do
            // not pile up empty archives.
            if (!Files.exists(logFile) || Files.size(logFile) == 0) {
                return; // Nothing to rotate
            }

            // Rename current log to timestamped archive
            String timestamp = LocalDateTime.now().format(LOG_DATE_FMT);
            // The fixed-width yyyy-MM-dd_HH-mm-ss stamp makes name order match time order, which
            // the sort below relies on; two launches within the same second produce the same name,
            // so Files.move throws and the catch below only logs a warning.
            Path archived = logFile.resolveSibling("server-" + timestamp + ".log");
            Files.move(logFile, archived);
            LOGGER.info("[ObneRel] Archived previous log to: {}", archived.getFileName());

            // Delete old archives beyond MAX_ARCHIVED_LOGS
            Path logDir = logFile.getParent();
            try (Stream<Path> files = Files.list(logDir)) {
                // The pattern requires the hyphen, so server.log itself is never counted as an
                // archive.
                List<Path> archives = files
                    .filter(p -> p.getFileName().toString().matches("server-.*\\.log"))
                    .sorted(Comparator.comparing(Path::getFileName).reversed()) // newest first
                    .toList();
                // Keep the newest MAX_ARCHIVED_LOGS, delete the rest
                for (int i = MAX_ARCHIVED_LOGS; i < archives.size(); i++) {
                    // Example: with 7 archives sorted newest first, indices 5 and 6 (the two
                    // oldest) are deleted and five remain.
                    Files.delete(archives.get(i));
                    LOGGER.info("[ObneRel] Deleted old log: {}", archives.get(i).getFileName());
                }
            }
        } catch (IOException e) {
            // Rotation failures are logged rather than thrown, so a log problem never blocks the
            // launch.
            LOGGER.warn("[ObneRel] Log rotation failed — continuing with append: {}", e.getMessage());
        }
    }

    private String getPythonExecutable(String venvPath) {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return venvPath + File.separator + "Scripts" + File.separator + "python.exe";
        } else {
            return venvPath + File.separator + "bin" + File.separator + "python";
        }
    }

    public boolean isProcessRunning() {
        return serverProcess != null && serverProcess.isAlive();
    }

    /** Forcibly shut down the server process. */
    public void shutdown() {
        if (serverProcess != null && serverProcess.isAlive()) {
            LOGGER.info("[ObneRel] Shutting down companion server process (PID: {})...", serverProcess.pid());
            // The process is killed outright with no graceful stop; the bounded wait keeps client
            // shutdown from hanging more than five seconds.
            serverProcess.destroyForcibly();
            try {
                serverProcess.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
            LOGGER.info("[ObneRel] Companion server process terminated.");
        }
    }
}
