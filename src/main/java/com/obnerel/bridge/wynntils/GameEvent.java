package com.obnerel.bridge.wynntils;

import java.util.Map;

/**
 * A game event for the companion server. Gson turns it into the WebSocket frame
 * {@code {"type": ..., "data": {...}}}.
 */
public class GameEvent {
    private final String type;
    private final Map<String, Object> data;

    public GameEvent(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    public String getType() { return type; }
}
