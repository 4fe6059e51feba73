/*
 * Reacts to Wynntils character updates by reading the current class and combat level, logging them
 * and echoing the same line to the player's chat. BridgeMod registers an instance with the
 * Wynntils event bus alongside its EventListener.
 */
package com.obnerel.bridge;

import com.wynntils.core.components.Models;
import com.wynntils.models.character.event.CharacterUpdateEvent;
import com.wynntils.models.character.type.ClassType;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.neoforged.bus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WynntilsListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeMod.MOD_ID);

    /**
     * Logs the loaded character's class and level and echoes it to chat.
     */
    @SubscribeEvent
    public void onCharacterUpdate(CharacterUpdateEvent event) {
        LOGGER.info("[ObneRel] CharacterUpdateEvent received!");

        try {
            // Exceptions from these Models lookups or from formatting are caught below and only
            // logged, so no chat line is sent for that update.
            ClassType classType = Models.Character.getClassType();
            int level = Models.CombatXp.getCombatLevel().current();

            String message = String.format("[ObneRel] Character loaded: %s (Level %d)", classType.getName(), level);
            LOGGER.info(message);

            // Send chat message to the player on the main thread if the HUD exists
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1705 != null) {
                // The chat write is queued with execute so it runs on the client thread rather
                // than on whichever thread posted the event.
                mc.execute(() -> {
                    mc.field_1705.method_1743().method_1812(class_2561.method_43470(message));
                });
            }

        } catch (Exception e) {
            LOGGER.error("[ObneRel] Error handling CharacterUpdateEvent", e);
        }
    }
}
