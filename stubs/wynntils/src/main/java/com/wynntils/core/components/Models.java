// Stand-in for the Wynntils models the mod reads: game state that the stand-in game server sets.
package com.wynntils.core.components;

import com.wynntils.core.text.StyledText;
import com.wynntils.models.activities.type.ActivityType;
import com.wynntils.models.character.type.ClassType;
import com.wynntils.models.elements.type.Skill;
import com.wynntils.models.gear.type.GearInfo;
import com.wynntils.utils.type.CappedValue;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static models hold game state that the commands in WynntilsFabric set and the mod reads; most
 * values start unset or at zero.
 */
public final class Models {
    public static final CharacterModel Character = new CharacterModel();
    public static final CombatXpModel CombatXp = new CombatXpModel();
    public static final CharacterStatsModel CharacterStats = new CharacterStatsModel();
    public static final SkillPointModel SkillPoint = new SkillPointModel();
    public static final ActivityModel Activity = new ActivityModel();

    private Models() {}

    public static final class CharacterModel {
        private volatile ClassType classType;
        private volatile String id;

        public boolean hasCharacter() { return classType != null; }
        public ClassType getClassType() { return classType; }
        public String getId() { return id; }
        /**
         * Fixed at false whatever the class.
         */
        public boolean isReskinned() { return false; }

        public void setCharacter(ClassType classType, String id) {
            this.id = id;
            this.classType = classType;
        }
    }

    public static final class CombatXpModel {
        private volatile CappedValue combatLevel = new CappedValue(0, 106);
        private volatile CappedValue xp = new CappedValue(0, 0);

        public CappedValue getCombatLevel() { return combatLevel; }
        public CappedValue getXp() { return xp; }

        public void setCombatLevel(int level) { combatLevel = new CappedValue(level, combatLevel.max()); }
        public void setXp(CappedValue xp) { this.xp = xp; }
    }

    public static final class CharacterStatsModel {
        private volatile Optional<CappedValue> health = Optional.empty();
        private volatile Optional<CappedValue> mana = Optional.empty();
        private final List<GearInfo> wornGear = new CopyOnWriteArrayList<>();

        /**
         * Reads the combat level model, so the level command changes this too.
         */
        public int getLevel() { return CombatXp.getCombatLevel().current(); }
        public Optional<CappedValue> getHealth() { return health; }
        public Optional<CappedValue> getMana() { return mana; }
        public List<GearInfo> getWornGear() { return List.copyOf(wornGear); }

        public void setHealth(CappedValue health) { this.health = Optional.of(health); }
        public void setMana(CappedValue mana) { this.mana = Optional.of(mana); }
        public void wear(GearInfo gear) { wornGear.add(gear); }
    }

    public static final class SkillPointModel {
        private final Map<Skill, Integer> points = new EnumMap<>(Skill.class);

        public synchronized int getTotalSkillPoints(Skill skill) { return points.getOrDefault(skill, 0); }
        public synchronized void setTotalSkillPoints(Skill skill, int total) { points.put(skill, total); }
    }

    public static final class ActivityModel {
        private volatile ActivityType trackedType;
        private volatile String trackedName;
        private volatile StyledText trackedTask;

        /**
         * Depends only on the name, so untrack stops tracking while keeping the type.
         */
        public boolean isTracking() { return trackedName != null; }
        public ActivityType getTrackedType() { return trackedType; }
        public String getTrackedName() { return trackedName; }
        public StyledText getTrackedTask() { return trackedTask; }

        /** Tracks an activity, or nothing with a null name. */
        public void track(ActivityType type, String name, StyledText task) {
            trackedType = type;
            trackedName = name;
            trackedTask = task;
        }
    }
}
