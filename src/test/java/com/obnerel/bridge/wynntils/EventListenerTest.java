/*
 * Feeds EventListener through WynntilsMod's event bus, the way the mod registers it, and checks
 * the frames it queues by serialising each drained event with Gson. Each test gets a new listener
 * on top of a Warrior c1 at level 10, set through the static Models in @BeforeEach. Each test then
 * posts character, tracker, chat or tick events and compares the drained queue. Draining empties
 * the queue, so tests call drained() to discard earlier events before the step they check.
 */
package com.obnerel.bridge.wynntils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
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

import java.util.List;
import java.util.stream.Collectors;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** EventListener fed through the Wynntils stand-in's event bus, as the mod registers it. */
class EventListenerTest {
    /**
     * Default Gson, so the expected strings carry no spaces.
     */
    private static final Gson GSON = new Gson();
    private EventListener listener;

    @BeforeEach
    void register() {
        // Every test starts from this character and changes it only through Models afterwards.
        Models.Character.setCharacter(ClassType.WARRIOR, "c1");
        Models.CombatXp.setCombatLevel(10);
        listener = new EventListener();
        WynntilsMod.registerEventListener(listener);
    }

    /** The queued events as their WebSocket frames. */
    private List<String> drained() {
        // Empties the listener's queue, so a second call returns only newer events.
        return listener.getAndDrainEvents().stream().map(GSON::toJson).collect(Collectors.toList());
    }

    private static void chat(String text) {
        WynntilsMod.postEvent(new SystemMessageEvent.ChatReceivedEvent(StyledText.fromString(text)));
    }

    @Test
    void characterReadyOnceAfterTheLevelIsKnownWithTheInventory() {
        // Level 0 means the level is not yet known, so no character_ready is expected.
        Models.CombatXp.setCombatLevel(0);
        WynntilsMod.postEvent(new CharacterUpdateEvent());
        assertEquals(List.of(), drained());

        Models.CombatXp.setCombatLevel(10);
        Models.CharacterStats.wear(new GearInfo("Leather Cap", GearInfo.GearType.HELMET, new GearInfo.GearRequirements(5)));
        Models.SkillPoint.setTotalSkillPoints(Skill.STRENGTH, 7);
        WynntilsMod.postEvent(new CharacterUpdateEvent());
        // Posted twice, yet exactly one character_ready and one inventory_update must come out.
        WynntilsMod.postEvent(new CharacterUpdateEvent());
        List<String> events = drained();
        assertEquals(2, events.size());
        // chatty is expected as the verbosity, since this test sets none.
        assertEquals("{\"type\":\"character_ready\",\"data\":{\"class_type\":\"Warrior\",\"level\":10,"
                + "\"character_id\":\"c1\",\"notification_verbosity\":\"chatty\"}}", events.get(0));
        // The helmet type is lowercase and its level comes from the requirement of 5. Skills that
        // were never set are listed as 0, in a fixed order.
        assertEquals("{\"type\":\"inventory_update\",\"data\":{\"equipped\":[{\"name\":\"Leather Cap\",\"type\":\"helmet\",\"level\":5}],"
                + "\"skill_points\":{\"strength\":7,\"dexterity\":0,\"intelligence\":0,\"defence\":0,\"agility\":0}}}", events.get(1));
    }

    @Test
    void anotherCharacterGetsItsOwnCharacterReadyAndNoLevelUpFromTheOldLevel() {
        // Emits and drains c1's character_ready, so only what follows is checked.
        WynntilsMod.postEvent(new CharacterUpdateEvent());
        drained();
        Models.Character.setCharacter(ClassType.MAGE, "c2");
        Models.CombatXp.setCombatLevel(40);
        // Twenty ticks reach a level check, yet moving from c1 at 10 to c2 at 40 must not yield a
        // level_up.
        for (int i = 0; i < 20; i++) WynntilsMod.postEvent(new TickEvent());
        assertEquals(List.of(), drained());
        WynntilsMod.postEvent(new CharacterUpdateEvent());
        // A new character id gets its own character_ready, carrying the new class and level.
        assertTrue(drained().get(0).startsWith("{\"type\":\"character_ready\",\"data\":{\"class_type\":\"Mage\",\"level\":40,"));
    }

    @Test
    void trackerUpdateThenCompleteAndChatWithinFiveSecondsIsNoDuplicate() {
        StyledText task = StyledText.fromString("Talk to Tasim");
        WynntilsMod.postEvent(new ActivityTrackerUpdatedEvent(ActivityType.QUEST, "Cook Assistant", task));
        // Clearing the tracker, first with an empty name and then with null, must give one
        // quest_complete for Cook Assistant. The chat line that follows names the same quest and
        // must not add a second one.
        WynntilsMod.postEvent(new ActivityTrackerUpdatedEvent(ActivityType.QUEST, "", null));
        WynntilsMod.postEvent(new ActivityTrackerUpdatedEvent(ActivityType.QUEST, null, null));
        // § codes and line breaks split the title, the name and the reward, and the quest name
        // sits on the second line.
        chat("§6[Quest Completed]\n§fCook Assistant\n+500 XP");
        List<String> events = drained();
        assertEquals("{\"type\":\"quest_update\",\"data\":{\"activity_type\":\"QUEST\",\"name\":\"Cook Assistant\",\"task\":\"Talk to Tasim\"}}", events.get(0));
        assertEquals("{\"type\":\"quest_complete\",\"data\":{\"quest_name\":\"Cook Assistant\"}}", events.get(1));
        assertTrue(events.get(2).startsWith("{\"type\":\"inventory_update\""));
        assertEquals(3, events.size());
    }

    @Test
    void chatCompletionsAreParsedEvenWhenCancelled() {
        // Cancels every chat event at HIGHEST priority, before EventListener sees it, so the
        // asserted event proves cancelled events still reach EventListener.
        WynntilsMod.registerEventListener(new Object() {
            @SubscribeEvent(priority = EventPriority.HIGHEST)
            public void hide(SystemMessageEvent.ChatReceivedEvent event) {
                event.setCanceled(true);
            }
        });
        // Plain chat and a cave completion are expected to produce no quest_complete.
        chat("Welcome back!");
        chat("§a[Cave Completed]");
        chat("§7[§aMini-Quest Completed]\n§fGather Wood\n§7Rewards: 10 Emeralds");
        // The same mini-quest again without colour codes counts as a duplicate and adds nothing.
        chat("[Mini-Quest Completed]\nGather Wood");
        List<String> events = drained();
        assertEquals("{\"type\":\"quest_complete\",\"data\":{\"quest_name\":\"Gather Wood\",\"completion_type\":\"mini-quest\"}}", events.get(0));
        assertEquals(2, events.size());
    }

    @Test
    void levelUpIsCheckedEveryTwentiethTick() {
        // Emits character_ready to set the baseline level of 10, then drains it.
        listener.emitIfCharacterLoaded();
        drained();
        Models.CombatXp.setCombatLevel(12);
        // Nineteen ticks stay below the check that runs every twentieth tick, so the change to 12
        // goes unseen.
        for (int i = 0; i < 19; i++) WynntilsMod.postEvent(new TickEvent());
        assertEquals(List.of(), drained());
        WynntilsMod.postEvent(new TickEvent());
        List<String> events = drained();
        // previous_level is the 10 from setup and new_level the 12 set above, followed by an
        // inventory_update.
        assertEquals("{\"type\":\"level_up\",\"data\":{\"new_level\":12,\"previous_level\":10}}", events.get(0));
        assertTrue(events.get(1).startsWith("{\"type\":\"inventory_update\""));
    }
}
