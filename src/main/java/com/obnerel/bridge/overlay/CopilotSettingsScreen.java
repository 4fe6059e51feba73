/*
 * Shows the co-pilot message history in a scrollable panel above a strip of settings controls, and
 * each control writes its change straight into Config and saves it. method_25426 builds the
 * controls from the current Config values and resets scrolling. method_25394 draws the background,
 * title and messages before calling super, so the controls are drawn last. renderMessages rewraps
 * every message from CopilotMessages on each frame and picks the visible window from scrollOffset,
 * which method_25401 moves and renderMessages clamps. Changing notification verbosity also queues
 * a settings_update GameEvent through EventListener.
 */
package com.obnerel.bridge.overlay;

import com.obnerel.bridge.Config;
import com.obnerel.bridge.wynntils.EventListener;
import com.obnerel.bridge.wynntils.GameEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class CopilotSettingsScreen extends class_437 {

    private static final int COLOR_PLAYER = 0xFFFFFFFF;
    private static final int COLOR_COPILOT = 0xFF88CCFF;
    private static final int COLOR_SYSTEM = 0xFFAAAAAA;
    private static final int COLOR_BG = 0xAA000000;
    private static final int PADDING = 6;
    private static final int LINE_HEIGHT = 10;
    /**
     * Height reserved at the bottom for the two rows of controls. The message area ends at the
     * window height minus this, and the first control row starts PADDING below that line.
     */
    private static final int SETTINGS_HEIGHT = 86;

    /**
     * VERBOSITY_MODES and VERBOSITY_LABELS are parallel arrays matched by index. The mode strings
     * are what Config stores and what the settings_update event carries.
     */
    private static final String[] VERBOSITY_MODES = {"chatty", "important", "silent"};
    private static final String[] VERBOSITY_LABELS = {"Chatty", "Important", "Silent"};

    /**
     * Number of wrapped lines scrolled back from the newest; 0 shows the latest lines.
     */
    private int scrollOffset = 0;

    public CopilotSettingsScreen() {
        super(class_2561.method_43470("Co-Pilot Settings"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Resets the view to the newest lines each time the controls are rebuilt.
        scrollOffset = 0;

        var config = Config.get();

        int buttonWidth = 120;
        int buttonHeight = 20;
        int settingsY = this.field_22790 - SETTINGS_HEIGHT + PADDING;
        // Four controls of width 120 with three gaps of 6 take 498 pixels, so startX centres the
        // row, and each later control sits (buttonWidth + PADDING) further right.
        int totalControlsWidth = buttonWidth * 4 + PADDING * 3;
        int startX = (this.field_22789 - totalControlsWidth) / 2;

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("HUD: " + (config.isHudEnabled() ? "ON" : "OFF")),
                button -> {
                    // Reads Config again instead of the config captured above, so repeated clicks
                    // toggle the saved value rather than the one from build time.
                    boolean newVal = !Config.get().isHudEnabled();
                    Config.get().setHudEnabled(newVal);
                    Config.get().save();
                    button.method_25355(class_2561.method_43470("HUD: " + (newVal ? "ON" : "OFF")));
                })
                .method_46434(startX, settingsY, buttonWidth, buttonHeight)
                .method_46431());

        this.method_37063(new class_357(
                startX + buttonWidth + PADDING, settingsY, buttonWidth, buttonHeight,
                class_2561.method_43470("Opacity: " + Math.round(config.getHudOpacity() * 100) + "%"),
                config.getHudOpacity()) {
            @Override
            protected void method_25346() {
                // Relabels from field_22753 as a whole percent, so 0.456 shows 46%. The value
                // itself is written to Config by method_25344.
                this.method_25355(class_2561.method_43470("Opacity: " + Math.round(this.field_22753 * 100) + "%"));
            }

            @Override
            protected void method_25344() {
                Config.get().setHudOpacity(this.field_22753);
                Config.get().save();
            }
        });

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Max Msgs: " + config.getHudMaxMessages()),
                button -> {
                    int current = Config.get().getHudMaxMessages();
                    // Cycles through 1 to 5: 3 becomes 4 and 5 wraps to 1, and a stored value
                    // above 5 still lands in range, so 7 gives 3.
                    int next = (current % 5) + 1;
                    Config.get().setHudMaxMessages(next);
                    Config.get().save();
                    button.method_25355(class_2561.method_43470("Max Msgs: " + next));
                })
                .method_46434(startX + (buttonWidth + PADDING) * 2, settingsY, buttonWidth, buttonHeight)
                .method_46431());

        // Slider position 0..1 maps to 5..60 seconds
        int durationSeconds = config.getHudMessageDurationSeconds();
        // Inverse of the mapping used in the slider's two overrides: 20 seconds gives 15 / 55 ≈
        // 0.273, and 0.273 * 55 + 5 rounds back to 20.
        double durationSliderValue = (durationSeconds - 5) / 55.0;
        this.method_37063(new class_357(
                startX + (buttonWidth + PADDING) * 3, settingsY, buttonWidth, buttonHeight,
                class_2561.method_43470("Duration: " + durationSeconds + "s"),
                durationSliderValue) {
            @Override
            protected void method_25346() {
                int seconds = (int) Math.round(this.field_22753 * 55 + 5);
                this.method_25355(class_2561.method_43470("Duration: " + seconds + "s"));
            }

            @Override
            protected void method_25344() {
                // Uses the same formula as the label, so the saved seconds match what was shown.
                int seconds = (int) Math.round(this.field_22753 * 55 + 5);
                Config.get().setHudMessageDurationSeconds(seconds);
                Config.get().save();
            }
        });

        // The second row sits one control height plus PADDING below the first and holds a single
        // wider control, centred on its own.
        int row2Y = settingsY + buttonHeight + PADDING;
        int verbosityButtonWidth = 160;
        int verbosityStartX = (this.field_22789 - verbosityButtonWidth) / 2;

        String currentVerbosity = config.getNotificationVerbosity();
        String currentLabel = getVerbosityLabel(currentVerbosity);

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Notifications: " + currentLabel),
                button -> {
                    String current = Config.get().getNotificationVerbosity();
                    String next = cycleVerbosity(current);
                    Config.get().setNotificationVerbosity(next);
                    Config.get().save();
                    button.method_25355(class_2561.method_43470("Notifications: " + getVerbosityLabel(next)));
                    // Config is saved before the event is queued, so the setting persists even
                    // when no EventListener exists.
                    sendVerbosityUpdate(next);
                })
                .method_46434(verbosityStartX, row2Y, verbosityButtonWidth, buttonHeight)
                .method_46431());
    }

    /**
     * Steps to the next mode in array order, wrapping silent back to chatty. An unknown or null
     * mode restarts at chatty, because equals is called on the array element.
     */
    private static String cycleVerbosity(String current) {
        for (int i = 0; i < VERBOSITY_MODES.length; i++) {
            if (VERBOSITY_MODES[i].equals(current)) {
                return VERBOSITY_MODES[(i + 1) % VERBOSITY_MODES.length];
            }
        }
        return VERBOSITY_MODES[0];
    }

    private static String getVerbosityLabel(String mode) {
        for (int i = 0; i < VERBOSITY_MODES.length; i++) {
            if (VERBOSITY_MODES[i].equals(mode)) {
                return VERBOSITY_LABELS[i];
            }
        }
        // Falls back to the label of the first mode, matching cycleVerbosity's default for unknown
        // values.
        return "Chatty";
    }

    private void sendVerbosityUpdate(String verbosity) {
        var listener = EventListener.get();
        // With no listener the change is only stored in Config.
        if (listener != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("notification_verbosity", verbosity);
            listener.enqueueEvent(new GameEvent("settings_update", data));
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_BG);

        graphics.method_25300(this.field_22793, "Co-Pilot Settings", this.field_22789 / 2, PADDING, COLOR_COPILOT);

        int msgTop = 22;
        // The message area runs from just under the title down to the top of the settings strip,
        // where a one-pixel separator is drawn.
        int msgBottom = this.field_22790 - SETTINGS_HEIGHT;
        int msgWidth = this.field_22789 - PADDING * 2;

        renderMessages(graphics, msgTop, msgBottom, msgWidth);

        graphics.method_25294(PADDING, msgBottom, this.field_22789 - PADDING, msgBottom + 1, COLOR_SYSTEM);

        // Called last so the controls are drawn over the background and the messages.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private void renderMessages(class_332 graphics, int top, int bottom, int maxWidth) {
        // Rebuilt on every frame, so new messages and a changed width are picked up without any
        // cache.
        List<WrappedLine> wrappedLines = new ArrayList<>();

        for (ChatMessage msg : CopilotMessages.getMessages()) {
            String prefix = switch (msg.getSender()) {
                case PLAYER -> "> ";
                case COPILOT -> "< ";
                case SYSTEM -> "* ";
            };

            int color = switch (msg.getSender()) {
                case PLAYER -> COLOR_PLAYER;
                case COPILOT -> COLOR_COPILOT;
                case SYSTEM -> COLOR_SYSTEM;
            };

            String fullText = prefix + msg.getText();
            // Each message is wrapped to maxWidth. Every wrapped piece keeps its sender's colour,
            // and only the first piece carries the prefix.
            List<class_5481> lines = this.field_22793.method_1728(
                    class_2561.method_43470(fullText),
                    maxWidth
            );

            for (class_5481 line : lines) {
                wrappedLines.add(new WrappedLine(line, color));
            }
        }

        int visibleHeight = bottom - top;
        int totalLines = wrappedLines.size();
        int maxVisibleLines = visibleHeight / LINE_HEIGHT;
        // For example, 50 wrapped lines with room for 20 gives a maxScroll of 30.
        int maxScroll = Math.max(0, totalLines - maxVisibleLines);

        // Clamped here because method_25401 bounds only the low end, so scrolling past the oldest
        // line is pulled back on each frame.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        // scrollOffset counts lines up from the newest message
        int startIdx = Math.max(0, totalLines - maxVisibleLines - scrollOffset);
        int endIdx = Math.min(totalLines, startIdx + maxVisibleLines);

        int y = top;
        for (int i = startIdx; i < endIdx; i++) {
            WrappedLine wl = wrappedLines.get(i);
            graphics.method_51430(this.field_22793, wl.text, PADDING, y, wl.color, false);
            y += LINE_HEIGHT;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY,
                                double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves three lines. The cast truncates, so a delta of 0.3 moves nothing,
        // and a positive delta moves back toward older lines.
        scrollOffset += (int) (verticalAmount * 3);
        scrollOffset = Math.max(0, scrollOffset);
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Pairs one wrapped line with its sender's colour.
     */
    private record WrappedLine(class_5481 text, int color) {
    }
}
