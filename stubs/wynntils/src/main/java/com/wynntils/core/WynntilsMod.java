// Stand-in for the Wynntils mod's event registration: a real neoforged event bus.
package com.wynntils.core;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public final class WynntilsMod {
    private static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private WynntilsMod() {}

    public static void registerEventListener(Object listener) {
        EVENT_BUS.register(listener);
    }

    public static <T extends Event> T postEvent(T event) {
        return EVENT_BUS.post(event);
    }
}
