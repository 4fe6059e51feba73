/*
 * Waits for the companion server to start. A daemon thread polls ServerLauncher's health check
 * while the render method shows an animated message with the elapsed seconds. The poll stops at
 * the first of three outcomes (healthy, process exited, or 30-second timeout) or when interrupted.
 * Each outcome sets finished and hands its follow-up to the client's execute instead of acting on
 * the poll thread. Success runs onSuccess, an exited process opens an ErrorScreen, and a timeout
 * calls onError.
 */
package com.obnerel.bridge.overlay;

import com.obnerel.bridge.ServerLauncher;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingScreen extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger("obnerel");
    private static final int POLL_INTERVAL_MS = 500;
    private static final int TIMEOUT_MS = 30_000;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_SUBTITLE = 0xFFAAAAAA;
    private static final int COLOR_BG = 0xCC000000;

    private final ServerLauncher launcher;
    private final Runnable onSuccess;
    private final Consumer<String> onError;
    private long startTime;
    /**
     * polling guards the thread start, and finished stops the poll loop and marks that an outcome
     * was handled.
     */
    private boolean polling = false;
    private boolean finished = false;
    private int dots = 0;
    private long lastDotUpdate = 0;

    public LoadingScreen(ServerLauncher launcher, Runnable onSuccess,
                         Consumer<String> onError) {
        super(class_2561.method_43470("Starting Wynncraft Co-Pilot"));
        this.launcher = launcher;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Reset on every init, but the poll thread reads it only once for its deadline, so a later
        // re-init changes only the elapsed seconds shown.
        startTime = System.currentTimeMillis();

        // Start the background health poll only once, even if the screen is re-initialised
        if (!polling) {
            polling = true;
            Thread pollThread = new Thread(this::pollHealthCheck, "obnerel-health-poll");
            // Set as a daemon, so a thread still polling does not keep the JVM alive.
            pollThread.setDaemon(true);
            pollThread.start();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_BG);

        long now = System.currentTimeMillis();
        // Advances after 400 ms or more, cycling from 0 to 3 dots. The pace depends on frames
        // being drawn, not on a timer.
        if (now - lastDotUpdate > 400) {
            dots = (dots + 1) % 4;
            lastDotUpdate = now;
        }
        String dotsStr = ".".repeat(dots);

        String mainText = "Starting Wynncraft Co-Pilot" + dotsStr;
        graphics.method_25300(this.field_22793, mainText, this.field_22789 / 2, this.field_22790 / 2 - 10, COLOR_TEXT);

        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
        String subtitle = "Waiting for server... (" + elapsed + "s)";
        graphics.method_25300(this.field_22793, subtitle, this.field_22789 / 2, this.field_22790 / 2 + 6, COLOR_SUBTITLE);

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void pollHealthCheck() {
        // Fixed once at thread start. With a 500 ms sleep this allows about 60 polls, or fewer if
        // healthCheck itself is slow.
        long deadline = startTime + TIMEOUT_MS;

        while (!finished && System.currentTimeMillis() < deadline) {
            if (launcher.healthCheck()) {
                LOGGER.info("[ObneRel] Companion server is healthy!");
                // Set before handing off, so the loop ends and no other outcome runs.
                finished = true;
                class_310.method_1551().execute(() -> {
                    onSuccess.run();
                    class_310 mc = class_310.method_1551();
                    // Acts only if field_1755 still refers to this instance, so a screen opened in
                    // the meantime, for example by onSuccess, stays.
                    if (mc.field_1755 == this) {
                        mc.method_1507(null);
                    }
                });
                return;
            }

            // healthCheck is asked again after the process is found stopped, so a server that
            // became healthy between the two checks is not reported as failed.
            if (!launcher.isProcessRunning() && !launcher.healthCheck()) {
                // The launched process has exited and the server is not healthy.
                LOGGER.error("[ObneRel] Companion server process exited before becoming healthy");
                finished = true;
                class_310.method_1551().execute(() -> {
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1755 == this) {
                        mc.method_1507(new ErrorScreen(
                                "The companion server stopped before it was ready.\nCheck data/logs/server.log in the project directory.",
                                launcher));
                    }
                });
                return;
            }

            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns with finished unset and no callback,
                // leaving this screen as it is.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Reached only when the deadline passed without either outcome above.
        if (!finished) {
            LOGGER.error("[ObneRel] Companion server did not become healthy within {}s",
                    TIMEOUT_MS / 1000);
            finished = true;
            class_310.method_1551().execute(() -> {
                class_310 mc = class_310.method_1551();
                if (mc.field_1755 == this) {
                    // This screen is cleared before onError runs, so whatever onError opens, such
                    // as the ErrorScreen from the retry callback, is not replaced.
                    mc.method_1507(null);
                }
                onError.accept(
                        "[ObneRel] Server failed to start within 30s. Check data/logs/server.log in the project directory");
            });
        }
    }
}
