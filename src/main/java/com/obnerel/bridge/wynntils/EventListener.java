package com.obnerel.bridge.wynntils;

import com.obnerel.bridge.Config;
import com.wynntils.core.components.Models;
import com.wynntils.mc.event.SystemMessageEvent;
import com.wynntils.mc.event.TickEvent;
import com.wynntils.models.activities.event.ActivityTrackerUpdatedEvent;
import com.wynntils.models.character.event.CharacterUpdateEvent;
import com.wynntils.models.character.type.ClassType;
import com.wynntils.models.elements.type.Skill;
import com.wynntils.models.gear.type.GearInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to Wynntils game events and translates them into clean JSON payloads
 * for the companion server.
 *
 * <p>Events are queued and drained by the WebSocket connection manager at regular
 * intervals.</p>
 */
public class EventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("obnerel");

    /** Level-check interval in game ticks (20 ticks = ~1 second). */
    private static final int LEVEL_CHECK_INTERVAL = 20;

    /** Singleton instance, set during construction. */
    private static volatile EventListener instance;

    /** Pattern to match quest/cave/mini-quest completion messages from Wynntils ChatReceivedEvent. */
    private static final Pattern COMPLETION_PATTERN = Pattern.compile("\\[(Quest|Cave|Mini-Quest) Completed]");

    /** Pattern to strip Minecraft color/format codes from chat messages. */
    private static final Pattern FORMAT_CODE_PATTERN = Pattern.compile("§.");

    /** Thread-safe queue of events to be sent to the server. */
    private final ConcurrentLinkedQueue<GameEvent> eventQueue = new ConcurrentLinkedQueue<>();

    /** Deduplication window for quest completions. */
    private static final long QUEST_COMPLETE_DEDUP_MS = 5000L;

    /** Last known combat level — used for level-up detection. -1 = not yet initialised. */
    private int lastKnownLevel = -1;

    /** Tick counter — only check level every LEVEL_CHECK_INTERVAL ticks. */
    private int tickCounter = 0;

    /** Guard to prevent duplicate character_ready events (Wynntils may fire CharacterUpdateEvent multiple times during load). */
    private volatile boolean characterReadySent = false;

    /** The character that character_ready was sent for, and the one lastKnownLevel belongs to. */
    private volatile String readyCharacterId = null;
    private String levelCharacterId = null;

    public EventListener() {
        // Each construction replaces the instance get() returns. The field is volatile so other
        // threads see the newest one.
        instance = this;
    }

    /**
     * Returns the singleton EventListener instance, or {@code null} if none exists yet.
     *
     * @return the {@code EventListener} instance, or {@code null}
     */
    public static EventListener get() {
        return instance;
    }

    /** Track last known tracked quest name to detect completions. */
    private String lastTrackedQuestName = null;

    /** Deduplication: last completed quest name and timestamp. */
    private String lastCompletedQuest = null;
    private long lastCompletedAt = 0;

    /**
     * Defensive catch-up: if a character is already loaded,
     * emit {@code character_ready} immediately instead of waiting for the next
     * {@code CharacterUpdateEvent}.
     */
    public void emitIfCharacterLoaded() {
        try {
            // With no character nothing is sent and characterReadySent stays false, so
            // onCharacterUpdate can still emit later.
            if (!Models.Character.hasCharacter()) {
                return;
            }

            // Character is loaded but CharacterUpdateEvent may not have fired yet — emit now
            ClassType clazz = Models.Character.getClassType();
            int level = Models.CombatXp.getCombatLevel().current();
            String charId = Models.Character.getId();

            // Same rule as onCharacterUpdate: a level of 0 or below means the character is not
            // fully loaded.
            if (level <= 0) {
                LOGGER.debug("[ObneRel] Character exists but level=0, skipping catch-up emit");
                return;
            }

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("class_type", clazz.getName());
            data.put("level", level);
            data.put("character_id", charId != null ? charId : "unknown");
            data.put("notification_verbosity", Config.get().getNotificationVerbosity());

            GameEvent event = new GameEvent("character_ready", data);
            eventQueue.add(event);
            // Seeding this level lets onTick compare against it at once instead of spending its
            // first check on initialisation.
            lastKnownLevel = level;
            levelCharacterId = charId;
            // This stops onCharacterUpdate from sending another character_ready for this character.
            characterReadySent = true;
            readyCharacterId = charId;
            LOGGER.info("[ObneRel] character_ready (catch-up): {} (Level {})", clazz.getName(), level);

            // Read inventory now that character is confirmed loaded
            readInventory();
        } catch (Exception e) {
            // Any model exception here is read as "no character yet" and only logged at debug.
            LOGGER.debug("[ObneRel] No character loaded yet (catch-up check)");
        }
    }

    /**
     * Fired when the player's character data is updated.
     * Emits {@code character_ready} once, after the level is known.
     */
    @SubscribeEvent
    public void onCharacterUpdate(CharacterUpdateEvent event) {
        try {

            String charId = Models.Character.getId();
            // Guard: only emit character_ready once per character
            if (characterReadySent && Objects.equals(charId, readyCharacterId)) {
                return;
            }

            ClassType clazz = Models.Character.getClassType();
            int level = Models.CombatXp.getCombatLevel().current();

            // Guard: skip if level is 0 — character hasn't fully loaded yet
            if (level <= 0) {
                LOGGER.debug("[ObneRel] CharacterUpdateEvent fired but level=0, waiting for full load");
                return;
            }

            // The flag is set before the payload is built. If anything below throws,
            // character_ready is not retried on later updates.
            characterReadySent = true;
            readyCharacterId = charId;

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("class_type", clazz.getName());
            data.put("level", level);
            data.put("character_id", charId != null ? charId : "unknown");
            data.put("notification_verbosity", Config.get().getNotificationVerbosity());

            GameEvent gameEvent = new GameEvent("character_ready", data);
            eventQueue.add(gameEvent);
            lastKnownLevel = level;
            levelCharacterId = charId;
            LOGGER.info("[ObneRel] character_ready: {} (Level {})", clazz.getName(), level);

            // Read inventory after character is fully loaded
            readInventory();

        } catch (Exception e) {
            LOGGER.error("[ObneRel] Error handling CharacterUpdateEvent", e);
        }
    }

    /**
     * Fired when the active quest/hunted mob changes.
     * An empty or {@code null} name after a tracked quest is treated as completion.
     */
    @SubscribeEvent
    public void onActivityTrackerUpdated(ActivityTrackerUpdatedEvent event) {
        try {
            String type = event.getType().toString();
            String name = event.getName();
            // A null task becomes "", so the payload never carries null for it.
            String task = event.getTask() != null ? event.getTask().getString() : "";

            // --- Quest detection via name change ---
            // Treat both null and "" as "quest complete" when a quest was previously tracked.
            boolean nameIsEmpty = (name == null || name.isEmpty());

            // Every non-empty name enqueues quest_update, including the same quest with a new
            // task. Only the change to empty can produce quest_complete.
            if (!nameIsEmpty) {
                // Quest/task name present → new quest assigned or quest updated
                lastTrackedQuestName = name;

                Map<String, Object> data = new LinkedHashMap<>();
                data.put("activity_type", type);
                data.put("name", name);
                data.put("task", task != null ? task : "");

                GameEvent gameEvent = new GameEvent("quest_update", data);
                eventQueue.add(gameEvent);
                LOGGER.info("[ObneRel] quest_update: {} — {}", name, task);
            } else if (nameIsEmpty && lastTrackedQuestName != null) {
                // Quest name went from something to null/empty → quest complete
                // Deduplicate within 5 seconds to prevent duplicates
                long now = System.currentTimeMillis();
                // This window is shared with onChatReceived through lastCompletedQuest and
                // lastCompletedAt. If either path reported the same exact name within 5000 ms, the
                // other drops it.
                boolean isDuplicate = lastTrackedQuestName.equals(lastCompletedQuest) &&
                    (now - lastCompletedAt) < QUEST_COMPLETE_DEDUP_MS;
                if (!isDuplicate) {
                    Map<String, Object> completeData = new LinkedHashMap<>();
                    completeData.put("quest_name", lastTrackedQuestName);

                    GameEvent questCompleteEvent = new GameEvent("quest_complete", completeData);
                    eventQueue.add(questCompleteEvent);
                    lastCompletedQuest = lastTrackedQuestName;
                    lastCompletedAt = now;
                    LOGGER.info("[ObneRel] quest_complete: {}", lastTrackedQuestName);
                    // Re-read inventory after quest completion (rewards granted)
                    readInventory();
                }
                // This is cleared even for a duplicate, so further empty updates do nothing until
                // a new name is tracked.
                lastTrackedQuestName = null;
            }
        } catch (Exception e) {
            LOGGER.error("[ObneRel] Error handling ActivityTrackerUpdatedEvent", e);
        }
    }

    /**
     * Fired every game tick. Used to detect level-up events.
     * Runs a level-check only every {@link #LEVEL_CHECK_INTERVAL} ticks
     * to minimize performance impact.
     */
    @SubscribeEvent
    public void onTick(TickEvent event) {
        // The counter runs up to 20 and the check fires on every 20th tick, about once a second.
        // Because the counter is reset before the try, a failed check waits another 20 ticks.
        tickCounter++;
        if (tickCounter < LEVEL_CHECK_INTERVAL) return;
        tickCounter = 0;

        try {
            if (!Models.Character.hasCharacter()) return;

            int currentLevel = Models.CombatXp.getCombatLevel().current();
            String charId = Models.Character.getId();

            // First-time initialisation, or another character — just record the level, don't emit
            if (lastKnownLevel < 0 || !Objects.equals(charId, levelCharacterId)) {
                // A level of 0 leaves the old values, so initialisation is tried again on the
                // next check.
                if (currentLevel > 0) {
                    lastKnownLevel = currentLevel;
                    levelCharacterId = charId;
                }
                return;
            }

            // A jump of several levels between checks gives one event. For example, 10 to 12 sends
            // previous_level 10 and new_level 12.
            if (currentLevel > lastKnownLevel) {
                int previousLevel = lastKnownLevel;
                lastKnownLevel = currentLevel;

                Map<String, Object> data = new LinkedHashMap<>();
                data.put("new_level", currentLevel);
                data.put("previous_level", previousLevel);

                GameEvent gameEvent = new GameEvent("level_up", data);
                eventQueue.add(gameEvent);
                LOGGER.info("[ObneRel] level_up: {} → {}", previousLevel, currentLevel);
                // Re-read inventory after level-up (new gear/skills)
                readInventory();
            } else {
                // An equal or lower level is recorded without an event, and a later rise is
                // measured from that value.
                lastKnownLevel = currentLevel;
            }
        } catch (Exception e) {
            // Character not loaded yet, silently ignore
        }
    }

    /**
     * Parses system chat messages for quest completion events.
     *
     * <p>Expected chat format:</p>
     * <pre>
     *   [Quest Completed]
     *   Quest Name Here
     *   &lt;rest of text&gt;
     * </pre>
     * <p>or {@code [Mini-Quest Completed]} / {@code [Cave Completed]}.</p>
     */
    @SubscribeEvent(receiveCanceled = true)
    public void onChatReceived(SystemMessageEvent.ChatReceivedEvent event) {
        // With receiveCanceled, this handler also sees chat that other handlers cancelled, so
        // hidden completion lines are still caught.
        try {
            // Strip color/format codes for reliable matching
            String raw = event.getOriginalStyledText().getString();
            // This removes each § and the one character after it. trim only touches the ends, so
            // inner newlines survive for the split below.
            String clean = FORMAT_CODE_PATTERN.matcher(raw).replaceAll("").trim();

            Matcher matcher = COMPLETION_PATTERN.matcher(clean);
            // find() accepts the marker anywhere in the message, not only at its start.
            if (!matcher.find()) {
                return; // Not a completion message
            }

            String completionType = matcher.group(1); // "Quest", "Cave", or "Mini-Quest"

            // Extract the quest name from the line after the marker
            String[] lines = clean.split("\n");
            String questName = null;
            for (int i = 0; i < lines.length; i++) {
                // The name is the first line after the marker line. For "[Quest
                // Completed]\nFoo\n…" it is "Foo". A marker on the last line yields no name, and
                // the message is logged and skipped.
                if (lines[i].trim().contains("[" + completionType + " Completed]") && i + 1 < lines.length) {
                    questName = lines[i + 1].trim();
                    break;
                }
            }

            if (questName == null || questName.isEmpty()) {
                LOGGER.warn("[ObneRel] Found completion message but couldn't extract name: {}", clean);
                return;
            }

            // Deduplicate: don't emit if this is the same quest within 5 seconds
            long now = System.currentTimeMillis();
            boolean isDuplicate = questName.equals(lastCompletedQuest) && (now - lastCompletedAt) < QUEST_COMPLETE_DEDUP_MS;
            if (isDuplicate) {
                return;
            }

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("quest_name", questName);
            // The type is sent as "quest", "cave" or "mini-quest". The tracker-based completion
            // sends no completion_type.
            data.put("completion_type", completionType.toLowerCase());

            GameEvent gameEvent = new GameEvent("quest_complete", data);
            eventQueue.add(gameEvent);
            lastCompletedQuest = questName;
            lastCompletedAt = now;
            LOGGER.info("[ObneRel] quest_complete (chat): {} [{}]", questName, completionType);
            // Re-read inventory after quest completion (rewards granted)
            readInventory();

        } catch (Exception e) {
            LOGGER.error("[ObneRel] Error parsing completion chat message", e);
        }
    }

    // ------------------------------------------------------------------
    // Inventory reading
    // ------------------------------------------------------------------

    /**
     * Reads the player's equipped items and skill points from Wynntils models
     * and enqueues an 'inventory_update' event.
     */
    private void readInventory() {
        // Once a character exists, an inventory_update is always enqueued, even when both reads
        // below fail and leave empty collections.
        try {
            if (!Models.Character.hasCharacter()) {
                LOGGER.debug("[ObneRel] readInventory: no character loaded, skipping");
                return;
            }

            Map<String, Object> data = new LinkedHashMap<>();

            // Equipped items via getWornGear()
            List<Map<String, Object>> equipped = new ArrayList<>();
            // Gear and skill points are read in separate try blocks, so a failure in one still
            // sends the other.
            try {
                List<GearInfo> worn = Models.CharacterStats.getWornGear();
                if (worn != null) {
                    for (GearInfo gear : worn) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("name", gear.name());
                        item.put("type", gear.type().name().toLowerCase());
                        item.put("level", gear.requirements().level());
                        equipped.add(item);
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("[ObneRel] readInventory: failed to read worn gear", e);
            }
            data.put("equipped", equipped);

            // Skill points — single Map<String,Integer> keyed by lower-case skill name
            Map<String, Integer> skillPoints = new LinkedHashMap<>();
            try {
                // A failure partway through keeps the skills read before it.
                for (Skill skill : Skill.values()) {
                    int pts = Models.SkillPoint.getTotalSkillPoints(skill);
                    skillPoints.put(skill.getDisplayName().toLowerCase(), pts);
                }
            } catch (Exception e) {
                LOGGER.debug("[ObneRel] readInventory: failed to read skill points", e);
            }
            data.put("skill_points", skillPoints);

            GameEvent gameEvent = new GameEvent("inventory_update", data);
            eventQueue.add(gameEvent);
            LOGGER.info("[ObneRel] inventory_update: {} items, skills={}", equipped.size(), skillPoints);

        } catch (Exception e) {
            LOGGER.debug("[ObneRel] readInventory: unexpected error", e);
        }
    }

    // ------------------------------------------------------------------
    // Public API for the WebSocket bridge
    // ------------------------------------------------------------------

    /**
     * Adds a raw {@link GameEvent} to the outbound queue.
     *
     * @param event the event to queue
     */
    public void enqueueEvent(GameEvent event) {
        eventQueue.add(event);
    }

    /**
     * Drains all queued events and returns them. Called by the
     * WebSocket sender to batch events.
     */
    public List<GameEvent> getAndDrainEvents() {
        // This polls until the queue is empty. Events added meanwhile land in this batch or the
        // next. With nothing queued it returns an empty list, never null.
        List<GameEvent> events = new ArrayList<>();
        GameEvent e;
        while ((e = eventQueue.poll()) != null) {
            events.add(e);
        }
        return events;
    }

    /**
     * Returns the number of pending events in the queue.
     */
    public int getQueueSize() {
        // The count can be stale while other threads add or drain events.
        return eventQueue.size();
    }
}
