// Stand-in for Wynntils' system chat events.
package com.wynntils.mc.event;

import com.wynntils.core.text.StyledText;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class SystemMessageEvent extends Event {
    /** A system chat message arrived; cancelling it hides it from chat. */
    public static class ChatReceivedEvent extends SystemMessageEvent implements ICancellableEvent {
        private final StyledText message;

        public ChatReceivedEvent(StyledText message) {
            this.message = message;
        }

        public StyledText getOriginalStyledText() {
            return message;
        }
    }
}
