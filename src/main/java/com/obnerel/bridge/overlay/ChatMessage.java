package com.obnerel.bridge.overlay;

/**
 * One message in the Co-Pilot history: its text, who sent it, and when it was created (the HUD
 * fades it by that time).
 */
public class ChatMessage {

    public enum Sender { PLAYER, COPILOT, SYSTEM }

    private final String text;
    private final Sender sender;
    private final long timestamp = System.currentTimeMillis();

    public ChatMessage(String text, Sender sender) {
        this.text = text;
        this.sender = sender;
    }

    public String getText() { return text; }

    public Sender getSender() { return sender; }

    /** Creation time in epoch milliseconds. */
    public long getTimestamp() { return timestamp; }
}
