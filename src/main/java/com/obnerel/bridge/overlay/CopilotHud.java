/*
 * Draws a chat overlay box on the left edge of the game HUD, centred vertically, on every HUD
 * render callback once register has been called. When a CopilotChatBar screen is open it shows the
 * whole message history from CopilotMessages as a scrollable list. Otherwise it shows only the
 * newest non-player message, which fades and shrinks after the configured display time. Static
 * state is shared across frames: scroll() and scrollToBottom() set the scroll offset, which the
 * expanded render clamps. The box and gear-icon bounds from the last drawn frame are exposed
 * through getters.
 */
package com.obnerel.bridge.overlay;

import com.obnerel.bridge.Config;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_9779;

public final class CopilotHud {

    private static final int PADDING = 6;
    private static final int LINE_HEIGHT = 10;
    private static final int SEPARATOR_HEIGHT = 4;
    /**
     * Number of response lines shown in the collapsed view at full opacity. As the message fades,
     * this limit shrinks linearly toward FADED_MAX_LINES.
     */
    private static final int FRESH_MAX_LINES = 10;
    private static final int FADED_MAX_LINES = 3;
    private static final long FADE_DURATION = 2000; // milliseconds
    /**
     * The collapsed view always passes isLast = true to calculateOpacity, so the latest message
     * settles at this floor instead of disappearing.
     */
    private static final float MIN_OPACITY_LAST = 0.2f;
    private static final String GEAR_ICON = "\u2699";
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int COLOR_HEADER = 0xFFFFAA00;     // #FFAA00
    private static final int COLOR_PLAYER = 0xFFFFFFFF;     // #FFFFFF
    private static final int COLOR_COPILOT = 0xFF88CCFF;    // #88CCFF
    private static final int COLOR_SYSTEM = 0xFFAAAAAA;     // #AAAAAA
    private static final int COLOR_BG = 0xFF000000;         // black, alpha set from config
    private static final int COLOR_SEPARATOR = 0xFF444444;  // #444444
    private static final int COLOR_SCROLLBAR_TRACK = 0x44FFFFFF;
    private static final int COLOR_SCROLLBAR_THUMB = 0xAAFFFFFF;

    /**
     * Written by drawGearIcon on each drawn frame and read back through the getters. They stay
     * zero until the first frame is drawn.
     */
    private static int gearIconX, gearIconY, gearIconWidth, gearIconHeight;

    /**
     * Each render path that draws a box overwrites these. When the collapsed view has nothing to
     * draw, they keep the previous frame's values.
     */
    private static int hudBoxX, hudBoxY, hudBoxWidth, hudBoxHeight;

    /**
     * Pixel distance scrolled from the top of the expanded content. maxScrollOffset is recomputed
     * by renderExpanded, and wasExpanded and lastMessageCount let render detect the chat bar
     * opening or new messages arriving.
     */
    private static int scrollOffset = 0;
    private static int maxScrollOffset = 0;
    private static boolean wasExpanded = false;
    private static int lastMessageCount = 0;

    private CopilotHud() {}

    /**
     * Hooks render into the HUD callback. Each call adds another listener, so the overlay would be
     * drawn once per registration.
     */
    public static void register() {
        HudRenderCallback.EVENT.register((guiGraphics, deltaTracker) -> render(guiGraphics, deltaTracker));
    }

    public static int getGearIconX() { return gearIconX; }
    public static int getGearIconY() { return gearIconY; }
    public static int getGearIconWidth() { return gearIconWidth; }
    public static int getGearIconHeight() { return gearIconHeight; }
    public static int getHudBoxX() { return hudBoxX; }
    public static int getHudBoxY() { return hudBoxY; }
    public static int getHudBoxWidth() { return hudBoxWidth; }
    public static int getHudBoxHeight() { return hudBoxHeight; }

    /**
     * A positive amount increases the offset, which moves content up because lines are drawn at
     * contentTop - scrollOffset. The limit is the maxScrollOffset from the last expanded frame;
     * for example, offset 30, max 40 and amount +20 give 40.
     */
    public static void scroll(int amount) {
        scrollOffset = Math.max(0, Math.min(scrollOffset + amount, maxScrollOffset));
    }

    public static void scrollToBottom() {
        // renderExpanded reduces this to maxScrollOffset on the next frame, which lands on the
        // last line.
        scrollOffset = Integer.MAX_VALUE; // clamped during render
    }

    private static void render(class_332 graphics, class_9779 deltaTracker) {
        Config config = Config.get();
        if (!config.isHudEnabled()) {
            return;
        }

        class_310 mc = class_310.method_1551();

        // Hide HUD inside the settings screen
        if (mc.field_1755 instanceof CopilotSettingsScreen) {
            return;
        }

        if (mc.field_1724 == null) {
            return;
        }
        // The expanded layout is chosen purely by whether the current screen is the chat bar.
        boolean expanded = mc.field_1755 instanceof CopilotChatBar;

        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();
        // The box is 35% of the scaled screen width; for example, 480 gives a 168-pixel box and
        // 156 pixels for wrapped text.
        int maxWidth = (int) (screenWidth * 0.35f);
        int contentWidth = maxWidth - PADDING * 2;
        long now = System.currentTimeMillis();
        long displayDuration = config.getHudMessageDurationSeconds() * 1000L;

        // Auto-scroll to bottom when opening chat or when new messages arrive
        int currentMessageCount = CopilotMessages.getMessages().size();
        // Jump to the bottom on the frame the chat bar opens, or when the message count changes
        // while it stays open.
        if (expanded && (!wasExpanded || currentMessageCount != lastMessageCount)) {
            scrollOffset = Integer.MAX_VALUE; // clamped during render
        }
        // These are updated on collapsed frames too. Messages that arrive while collapsed are
        // therefore not counted as new, and opening the chat bar is caught by wasExpanded instead.
        lastMessageCount = currentMessageCount;
        wasExpanded = expanded;

        if (expanded) {
            renderExpanded(graphics, mc, config, maxWidth, contentWidth, screenHeight, now);
        } else {
            renderCollapsed(graphics, mc, config, maxWidth, contentWidth, screenHeight, now, displayDuration);
        }
    }

    /**
     * Player messages are filtered out, so only the newest copilot or system message is shown,
     * plus the prompt line while it is a "Thinking" placeholder.
     */
    private static void renderCollapsed(class_332 graphics, class_310 mc, Config config,
                                         int maxWidth, int contentWidth, int screenHeight,
                                         long now, long displayDuration) {
        List<ChatMessage> allMessages = CopilotMessages.getMessages();
        List<ChatMessage> hudMessages = new ArrayList<>();
        for (ChatMessage msg : allMessages) {
            if (msg.getSender() != ChatMessage.Sender.PLAYER) {
                hudMessages.add(msg);
            }
        }
        if (hudMessages.isEmpty()) {
            return;
        }
        ChatMessage lastMsg = hudMessages.get(hudMessages.size() - 1);

        // A system message whose text is exactly "Thinking" counts as a pending reply. It stays at
        // full opacity, gets animated dots and shows the prompt it answers.
        boolean isThinking = lastMsg.getSender() == ChatMessage.Sender.SYSTEM
                && "Thinking".equals(lastMsg.getText());
        float opacity = isThinking ? 1.0f : calculateOpacity(lastMsg, now, true, displayDuration);
        if (opacity <= 0.0f) {
            return;
        }

        // "You:" line only when thinking
        List<class_5481> promptLines = List.of();
        if (isThinking) {
            // Walks backwards to find the newest player message. It is wrapped and capped at two
            // lines so the prompt cannot crowd out the reply.
            for (int i = allMessages.size() - 1; i >= 0; i--) {
                ChatMessage msg = allMessages.get(i);
                if (msg.getSender() == ChatMessage.Sender.PLAYER) {
                    String promptText = "You: " + msg.getText();
                    promptLines = mc.field_1772.method_1728(class_2561.method_43470(promptText), contentWidth);
                    if (promptLines.size() > 2) {
                        promptLines = promptLines.subList(0, 2);
                    }
                    break;
                }
            }
        }

        // Thinking animation
        String text = lastMsg.getText();
        if (isThinking) {
            // Cycles 0 to 3 dots, changing every 500 ms; for example, now / 500 = 7 gives 7 % 4 =
            // 3 dots.
            int dotCount = (int) ((now / 500) % 4);
            text = "Thinking" + ".".repeat(dotCount);
        }

        // Wrap ALL response lines
        int color = switch (lastMsg.getSender()) {
            case COPILOT -> COLOR_COPILOT;
            case SYSTEM -> COLOR_SYSTEM;
            case PLAYER -> COLOR_PLAYER;
        };
        List<class_5481> allWrapped = mc.field_1772.method_1728(class_2561.method_43470(text), contentWidth);
        int totalWrappedLines = allWrapped.size();

        int maxLines;
        // Between full opacity and the floor, the line limit is interpolated; for example, opacity
        // 0.6 gives t = 0.4 / 0.8 = 0.5, and 10 - round(3.5) = 6 lines.
        if (opacity >= 1.0f) {
            maxLines = FRESH_MAX_LINES;
        } else if (opacity > MIN_OPACITY_LAST) {
            float t = (1.0f - opacity) / (1.0f - MIN_OPACITY_LAST);
            maxLines = FRESH_MAX_LINES - Math.round(t * (FRESH_MAX_LINES - FADED_MAX_LINES));
        } else {
            maxLines = FADED_MAX_LINES;
        }

        // The tail of the reply is kept and earlier lines are replaced by "...". The scroll hint
        // is added only while the message is fresh.
        boolean truncatedByFade = totalWrappedLines > maxLines;
        boolean truncatedByFresh = totalWrappedLines > FRESH_MAX_LINES;
        int startLine = Math.max(0, totalWrappedLines - maxLines);
        List<class_5481> visibleLines = allWrapped.subList(startLine, totalWrappedLines);

        // Box height
        int headerHeight = LINE_HEIGHT;
        int extraLines = 0;
        if (!promptLines.isEmpty()) {
            extraLines += promptLines.size() + 1; // +1 for separator
        }
        if (truncatedByFade) {
            extraLines += 1; // "..."
        }
        if (truncatedByFresh && opacity >= 1.0f) {
            extraLines += 1; // scroll hint
        }
        // Example: 12 wrapped lines at full opacity show 10, plus "..." and the hint, giving 120
        // px of lines and a total height of 6 + 10 + 6 + 120 + 6 = 148.
        int linesHeight = (visibleLines.size() + extraLines) * LINE_HEIGHT;
        int totalHeight = PADDING + headerHeight + PADDING + linesHeight + PADDING;

        int x = PADDING;
        // The box is re-centred each frame, so it moves as its height changes.
        int y = (screenHeight - totalHeight) / 2;

        // Store HUD box bounds
        hudBoxX = x;
        hudBoxY = y;
        hudBoxWidth = maxWidth;
        hudBoxHeight = totalHeight;

        // Background
        int bgAlpha = (int) (config.getHudOpacity() * opacity * 255);
        int bgColor = (bgAlpha << 24) | (COLOR_BG & 0x00FFFFFF);
        graphics.method_25294(x, y, x + maxWidth, y + totalHeight, bgColor);

        // Header: "Co-Pilot" + gear icon
        int headerColor = applyAlpha(COLOR_HEADER, opacity);
        graphics.method_51433(mc.field_1772, "Co-Pilot", x + PADDING, y + PADDING, headerColor, true);
        drawGearIcon(graphics, mc, x, y, maxWidth, headerColor);

        int lineY = y + PADDING + headerHeight + PADDING;

        if (!promptLines.isEmpty()) {
            for (class_5481 pLine : promptLines) {
                graphics.method_51430(mc.field_1772, pLine, x + PADDING, lineY,
                    applyAlpha(COLOR_PLAYER, opacity * 0.7f), true);
                lineY += LINE_HEIGHT;
            }
            // The one-pixel separator sits near the middle of the line slot reserved for it in
            // extraLines.
            int sepY = lineY + LINE_HEIGHT / 2 - 1;
            graphics.method_25294(x + PADDING, sepY, x + maxWidth - PADDING, sepY + 1,
                applyAlpha(COLOR_SEPARATOR, opacity * 0.4f));
            lineY += LINE_HEIGHT;
        }

        if (truncatedByFade) {
            graphics.method_51433(mc.field_1772, "...", x + PADDING, lineY,
                applyAlpha(color, opacity * 0.5f), true);
            lineY += LINE_HEIGHT;
        }
        for (class_5481 line : visibleLines) {
            graphics.method_51430(mc.field_1772, line, x + PADDING, lineY,
                applyAlpha(color, opacity), true);
            lineY += LINE_HEIGHT;
        }

        if (truncatedByFresh && opacity >= 1.0f) {
            String hint = "Press ` to read full response";
            // The hint is only drawn at full opacity, so it uses a fixed 0.6 alpha factor rather
            // than the fade.
            graphics.method_51433(mc.field_1772, hint, x + PADDING, lineY,
                applyAlpha(COLOR_SYSTEM, 0.6f), true);
        }
    }

    /**
     * Each message becomes a RenderBlock of wrapped lines with a sender prefix and colour. The
     * blocks are measured, then drawn inside a clipped region offset by scrollOffset.
     */
    private static void renderExpanded(class_332 graphics, class_310 mc, Config config,
                                        int maxWidth, int contentWidth, int screenHeight, long now) {
        List<ChatMessage> allMessages = CopilotMessages.getMessages();
        if (allMessages.isEmpty()) {
            renderEmptyBox(graphics, mc, config, maxWidth, screenHeight);
            return;
        }

        List<RenderBlock> blocks = new ArrayList<>();
        for (ChatMessage msg : allMessages) {
            String prefix = switch (msg.getSender()) {
                case PLAYER -> "You: ";
                case COPILOT -> "Co-Pilot: ";
                case SYSTEM -> "";
            };
            int color = switch (msg.getSender()) {
                case COPILOT -> COLOR_COPILOT;
                case SYSTEM -> COLOR_SYSTEM;
                case PLAYER -> COLOR_PLAYER;
            };

            String text = msg.getText();
            if (msg.getSender() == ChatMessage.Sender.SYSTEM && "Thinking".equals(text)) {
                int dotCount = (int) ((now / 500) % 4);
                text = "Thinking" + ".".repeat(dotCount);
            }

            List<class_5481> wrapped = mc.field_1772.method_1728(class_2561.method_43470(prefix + text), contentWidth);
            blocks.add(new RenderBlock(wrapped, color, msg.getSender()));
        }

        // Calculate total content height
        int totalContentHeight = 0;
        // Blocks are separated by SEPARATOR_HEIGHT gaps; for example, blocks of 3 and 2 lines give
        // 30 + 4 + 20 = 54 px.
        for (int i = 0; i < blocks.size(); i++) {
            totalContentHeight += blocks.get(i).lines.size() * LINE_HEIGHT;
            if (i < blocks.size() - 1) {
                totalContentHeight += SEPARATOR_HEIGHT;
            }
        }

        // Max content area is half the screen height
        int maxContentHeight = (int) (screenHeight * 0.5f);
        int visibleContentHeight = Math.min(totalContentHeight, maxContentHeight);

        int headerHeight = LINE_HEIGHT;
        int totalHeight = PADDING + headerHeight + PADDING + visibleContentHeight + PADDING;

        int x = PADDING;
        int y = (screenHeight - totalHeight) / 2;

        // Max scroll
        maxScrollOffset = Math.max(0, totalContentHeight - visibleContentHeight);
        scrollOffset = Math.min(scrollOffset, maxScrollOffset);

        // Store HUD box bounds
        hudBoxX = x;
        hudBoxY = y;
        hudBoxWidth = maxWidth;
        hudBoxHeight = totalHeight;

        // Background
        int bgAlpha = (int) (config.getHudOpacity() * 255);
        int bgColor = (bgAlpha << 24) | (COLOR_BG & 0x00FFFFFF);
        graphics.method_25294(x, y, x + maxWidth, y + totalHeight, bgColor);

        // Header
        graphics.method_51433(mc.field_1772, "Co-Pilot", x + PADDING, y + PADDING, COLOR_HEADER, true);
        drawGearIcon(graphics, mc, x, y, maxWidth, COLOR_HEADER);

        // Content area with scissor
        int contentTop = y + PADDING + headerHeight + PADDING;
        int contentBottom = contentTop + visibleContentHeight;
        // Drawing is clipped to the content rectangle until the matching call after the loop, so
        // partly scrolled lines are cut at the edges.
        graphics.method_44379(x, contentTop, x + maxWidth, contentBottom);

        int drawY = contentTop - scrollOffset;
        for (int i = 0; i < blocks.size(); i++) {
            RenderBlock block = blocks.get(i);
            for (class_5481 line : block.lines) {
                // Lines more than one line-height outside the visible area are skipped. Those near
                // the edges are still drawn and left to the clip.
                if (drawY + LINE_HEIGHT > contentTop - LINE_HEIGHT && drawY < contentBottom + LINE_HEIGHT) {
                    graphics.method_51430(mc.field_1772, line, x + PADDING, drawY, block.color, true);
                }
                drawY += LINE_HEIGHT;
            }

            if (i < blocks.size() - 1) {
                // The separator is placed midway through the gap and drawn only when strictly
                // inside the content area.
                int sepY = drawY + SEPARATOR_HEIGHT / 2;
                if (sepY > contentTop && sepY < contentBottom) {
                    graphics.method_25294(x + PADDING, sepY, x + maxWidth - PADDING, sepY + 1, applyAlpha(COLOR_SEPARATOR, 0.5f));
                }
                drawY += SEPARATOR_HEIGHT;
            }
        }

        graphics.method_44380();

        // Scrollbar
        if (maxScrollOffset > 0) {
            int trackX = x + maxWidth - SCROLLBAR_WIDTH - 2;
            int trackTop = contentTop;
            int trackHeight = visibleContentHeight;
            graphics.method_25294(trackX, trackTop, trackX + SCROLLBAR_WIDTH, trackTop + trackHeight, COLOR_SCROLLBAR_TRACK);

            // The thumb is sized by the visible fraction, with a minimum of 8 px, and positioned
            // by scroll progress. For example, track 135 with content 270 gives thumb 67 and
            // travel 68, and half-scrolled gives an offset of 34.
            float visibleRatio = (float) visibleContentHeight / totalContentHeight;
            int thumbHeight = Math.max(8, (int) (trackHeight * visibleRatio));
            int thumbTravel = trackHeight - thumbHeight;
            float scrollRatio = maxScrollOffset > 0 ? (float) scrollOffset / maxScrollOffset : 0;
            int thumbY = trackTop + (int) (thumbTravel * scrollRatio);
            graphics.method_25294(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbHeight, COLOR_SCROLLBAR_THUMB);
        }
    }

    /**
     * Used when there are no messages at all: the header plus one dimmed placeholder line, with
     * the stored bounds updated the same way.
     */
    private static void renderEmptyBox(class_332 graphics, class_310 mc, Config config,
                                        int maxWidth, int screenHeight) {
        int headerHeight = LINE_HEIGHT;
        int totalHeight = PADDING + headerHeight + PADDING + LINE_HEIGHT + PADDING;
        int x = PADDING;
        int y = (screenHeight - totalHeight) / 2;

        hudBoxX = x;
        hudBoxY = y;
        hudBoxWidth = maxWidth;
        hudBoxHeight = totalHeight;

        int bgAlpha = (int) (config.getHudOpacity() * 255);
        int bgColor = (bgAlpha << 24) | (COLOR_BG & 0x00FFFFFF);
        graphics.method_25294(x, y, x + maxWidth, y + totalHeight, bgColor);
        graphics.method_51433(mc.field_1772, "Co-Pilot", x + PADDING, y + PADDING, COLOR_HEADER, true);
        drawGearIcon(graphics, mc, x, y, maxWidth, COLOR_HEADER);
        graphics.method_51433(mc.field_1772, "Ask me anything...", x + PADDING, y + PADDING + headerHeight + PADDING,
            applyAlpha(COLOR_SYSTEM, 0.5f), true);
    }

    /**
     * Right-aligns the icon in the header row and records its bounds. The height is taken as
     * LINE_HEIGHT rather than measured.
     */
    private static void drawGearIcon(class_332 graphics, class_310 mc, int boxX, int boxY,
                                      int maxWidth, int color) {
        int iconW = mc.field_1772.method_1727(GEAR_ICON);
        int iconX = boxX + maxWidth - PADDING - iconW;
        int iconY = boxY + PADDING;
        graphics.method_51433(mc.field_1772, GEAR_ICON, iconX, iconY, color, true);
        gearIconX = iconX;
        gearIconY = iconY;
        gearIconWidth = iconW;
        gearIconHeight = LINE_HEIGHT;
    }

    /**
     * Full opacity for displayDuration, then a linear fade over FADE_DURATION to the floor, which
     * is 0.2 for the last message and 0 otherwise. For example, a 10 s duration and an 11 s age
     * give t = 0.5 and opacity 1 - 0.5 × 0.8 = 0.6.
     */
    private static float calculateOpacity(ChatMessage message, long now, boolean isLast, long displayDuration) {
        long age = now - message.getTimestamp();

        if (age <= displayDuration) {
            return 1.0f;
        }

        long fadeAge = age - displayDuration;
        if (fadeAge <= FADE_DURATION) {
            float t = (float) fadeAge / FADE_DURATION;
            float target = isLast ? MIN_OPACITY_LAST : 0.0f;
            return 1.0f - t * (1.0f - target);
        }

        return isLast ? MIN_OPACITY_LAST : 0.0f;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it; for example, 0xFF × 0.4 gives
     * alpha 102 with the RGB bits kept.
     */
    private static int applyAlpha(int argbColor, float opacity) {
        int alpha = (int) ((argbColor >>> 24) * opacity);
        return (alpha << 24) | (argbColor & 0x00FFFFFF);
    }

    private record RenderBlock(List<class_5481> lines, int color, ChatMessage.Sender sender) {}
}
