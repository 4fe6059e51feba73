/*
 * Keeps an in-memory log of chat messages in a concurrent deque shared by all callers. Each add
 * appends at the tail and then drops the oldest entries beyond MAX_MESSAGES. Readers receive
 * copies rather than the deque itself.
 */
package com.obnerel.bridge.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class CopilotMessages {

    private static final int MAX_MESSAGES = 100;
    private static final ConcurrentLinkedDeque<ChatMessage> messages = new ConcurrentLinkedDeque<>();

    private CopilotMessages() {}

    public static void addMessage(ChatMessage message) {
        messages.addLast(message);
        trimToCapacity();
    }

    public static void addProactive(String text) {
        addMessage(new ChatMessage(text, ChatMessage.Sender.COPILOT));
    }

    public static void addSystem(String text) {
        addMessage(new ChatMessage(text, ChatMessage.Sender.SYSTEM));
    }

    /**
     * A new list is built on each call, and the HUD calls this every frame, so callers can iterate
     * while messages are added.
     */
    public static List<ChatMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * Timestamps are compared against the current wall clock; a message exactly maxAgeMs old is
     * still included.
     */
    public static List<ChatMessage> getRecentMessages(int maxAgeMs) {
        long cutoff = System.currentTimeMillis() - maxAgeMs;
        List<ChatMessage> recent = new ArrayList<>();
        for (ChatMessage msg : messages) {
            if (msg.getTimestamp() >= cutoff) {
                recent.add(msg);
            }
        }
        return recent;
    }

    public static boolean removeMessage(ChatMessage message) {
        return messages.remove(message);
    }

    private static void trimToCapacity() {
        // Removes from the head, so the oldest messages are discarded first.
        while (messages.size() > MAX_MESSAGES) {
            messages.pollFirst();
        }
    }
}
