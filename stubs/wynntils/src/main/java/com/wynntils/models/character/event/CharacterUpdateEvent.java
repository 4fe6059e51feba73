// Stand-in for Wynntils' event: the character's data changed.
package com.wynntils.models.character.event;

import net.neoforged.bus.api.Event;

public class CharacterUpdateEvent extends Event {
}
