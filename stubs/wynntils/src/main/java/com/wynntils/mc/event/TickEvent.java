// Stand-in for Wynntils' client tick event.
package com.wynntils.mc.event;

import net.neoforged.bus.api.Event;

public class TickEvent extends Event {
}
