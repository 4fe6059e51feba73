// Stand-in for Wynntils' activity type.
package com.wynntils.models.activities.type;

public enum ActivityType {
    QUEST, STORYLINE_QUEST, MINI_QUEST, CAVE, DUNGEON, RAID, WORLD_EVENT, DISCOVERY
}
