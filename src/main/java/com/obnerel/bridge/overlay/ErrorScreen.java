/*
 * Shows a launch failure message with two choices: retry starting the companion server, or carry
 * on without it. Retry shuts the ServerLauncher down, launches it again and switches to a
 * LoadingScreen whose error callback opens a fresh ErrorScreen with the same launcher. Failures
 * therefore loop back here until a start succeeds or the player continues without the server.
 */
package com.obnerel.bridge.overlay;

import com.obnerel.bridge.ServerLauncher;

import java.io.IOException;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorScreen extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger("obnerel");
    private static final int COLOR_TEXT = 0xFFFF6666;
    private static final int COLOR_DETAIL = 0xFFCCCCCC;
    private static final int COLOR_BG = 0xCC000000;
    private static final int LINE_HEIGHT = 11;

    private final String errorMessage;
    /**
     * Kept so Retry can restart the same launcher and pass it on to the screens that follow.
     */
    private final ServerLauncher launcher;

    public ErrorScreen(String errorMessage, ServerLauncher launcher) {
        super(class_2561.method_43470("Co-Pilot Error"));
        this.errorMessage = errorMessage;
        this.launcher = launcher;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int buttonWidth = 160;
        int buttonHeight = 20;
        int centerX = this.field_22789 / 2;
        // The controls sit 40 pixels below the vertical centre, under the message block.
        int buttonY = this.field_22790 / 2 + 40;

        // Retry ends 5 pixels left of centre and the other control starts 5 pixels right of it,
        // leaving a 10-pixel gap.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Retry"),
                button -> onRetry())
                .method_46434(centerX - buttonWidth - 5, buttonY, buttonWidth, buttonHeight)
                .method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Continue Without Server"),
                button -> onContinueWithout())
                .method_46434(centerX + 5, buttonY, buttonWidth, buttonHeight)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_BG);

        graphics.method_25300(this.field_22793, "Wynncraft Co-Pilot - Server Error",
                this.field_22789 / 2, 30, COLOR_TEXT);

        // Each newline in the message becomes its own centred line.
        String[] lines = errorMessage.split("\n");
        // Centres the block slightly above the middle. For example, 3 lines take 33 pixels, so the
        // first line starts 16 + 10 pixels above half the height.
        int y = this.field_22790 / 2 - (lines.length * LINE_HEIGHT) / 2 - 10;
        for (String line : lines) {
            graphics.method_25300(this.field_22793, line, this.field_22789 / 2, y, COLOR_DETAIL);
            y += LINE_HEIGHT;
        }

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void onRetry() {
        LOGGER.info("[ObneRel] Retrying server launch...");
        try {
            // A process still hanging after a timed-out start is stopped first, not left behind.
            launcher.shutdown();
            // An IOException or IllegalStateException from either call is caught and shown as a
            // new ErrorScreen instead of propagating.
            launcher.launchServer();
            class_310.method_1551().method_1507(
                    new LoadingScreen(launcher,
                            () -> LOGGER.info("[ObneRel] Server started successfully on retry."),
                            (err) -> class_310.method_1551().method_1507(new ErrorScreen(err, launcher))));
        } catch (IOException | IllegalStateException e) {
            LOGGER.error("[ObneRel] Retry failed", e);
            class_310.method_1551().method_1507(
                    new ErrorScreen("Retry failed: " + e.getMessage(), launcher));
        }
    }

    private void onContinueWithout() {
        LOGGER.warn("[ObneRel] Continuing without companion server. Chat features will not work.");
        // Only logs a warning and passes null to method_1507; the launcher is left as it is.
        class_310.method_1551().method_1507(null);
    }
}
