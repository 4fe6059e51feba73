// Stand-in for the Wynntils mod's client entrypoint and, through it, the game server's part: it
// posts a TickEvent every client tick and adds the stand-in client's game commands, which set the
// models and post the events that Wynntils would post in the game.
package com.wynntils.fabric;

import com.wynntils.core.WynntilsMod;
import com.wynntils.core.components.Models;
import com.wynntils.core.text.StyledText;
import com.wynntils.mc.event.SystemMessageEvent;
import com.wynntils.mc.event.TickEvent;
import com.wynntils.models.activities.event.ActivityTrackerUpdatedEvent;
import com.wynntils.models.activities.type.ActivityType;
import com.wynntils.models.character.event.CharacterUpdateEvent;
import com.wynntils.models.character.type.ClassType;
import com.wynntils.models.elements.type.Skill;
import com.wynntils.models.gear.type.GearInfo;
import com.wynntils.utils.type.CappedValue;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

public class WynntilsFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> WynntilsMod.postEvent(new TickEvent()));

        // join <class> <level>: a character is loaded
        Main.COMMANDS.put("join", arg -> {
            String[] a = arg.split(" ");
            Models.Character.setCharacter(ClassType.valueOf(a[0].toUpperCase(Locale.ROOT)), UUID.randomUUID().toString());
            Models.CombatXp.setCombatLevel(Integer.parseInt(a[1]));
            WynntilsMod.postEvent(new CharacterUpdateEvent());
        });
        // level <n>: the combat level changes
        Main.COMMANDS.put("level", arg -> Models.CombatXp.setCombatLevel(Integer.parseInt(arg)));
        // track <type> <name>|<task>: an activity is tracked
        Main.COMMANDS.put("track", arg -> {
            String[] a = arg.split(" ", 2);
            String[] nameAndTask = a[1].split("\\|", 2);
            ActivityType type = ActivityType.valueOf(a[0].toUpperCase(Locale.ROOT));
            String name = nameAndTask[0].strip();
            StyledText task = StyledText.fromString(nameAndTask.length > 1 ? nameAndTask[1].strip() : "");
            Models.Activity.track(type, name, task);
            WynntilsMod.postEvent(new ActivityTrackerUpdatedEvent(type, name, task));
        });
        // untrack: the tracked activity ends
        Main.COMMANDS.put("untrack", arg -> {
            ActivityType type = Models.Activity.getTrackedType();
            Models.Activity.track(type, null, null);
            WynntilsMod.postEvent(new ActivityTrackerUpdatedEvent(type, "", null));
        });
        // chat <text>: a system chat message, "\n" for line breaks
        Main.COMMANDS.put("chat", arg -> {
            String text = arg.replace("\\n", "\n");
            if (!WynntilsMod.postEvent(new SystemMessageEvent.ChatReceivedEvent(StyledText.fromString(text))).isCanceled()) {
                class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470(text));
            }
        });
        // health <current> <max>, mana <current> <max>, skill <name> <points>, gear <type> <level> <name>
        Main.COMMANDS.put("health", arg -> Models.CharacterStats.setHealth(cappedValue(arg)));
        Main.COMMANDS.put("mana", arg -> Models.CharacterStats.setMana(cappedValue(arg)));
        Main.COMMANDS.put("skill", arg -> {
            String[] a = arg.split(" ");
            Models.SkillPoint.setTotalSkillPoints(Skill.valueOf(a[0].toUpperCase(Locale.ROOT)), Integer.parseInt(a[1]));
        });
        Main.COMMANDS.put("gear", arg -> {
            String[] a = arg.split(" ", 3);
            Models.CharacterStats.wear(new GearInfo(a[2], GearInfo.GearType.valueOf(a[0].toUpperCase(Locale.ROOT)),
                    new GearInfo.GearRequirements(Integer.parseInt(a[1]))));
        });
    }

    private static CappedValue cappedValue(String arg) {
        String[] a = arg.split(" ");
        return new CappedValue(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
    }
}
