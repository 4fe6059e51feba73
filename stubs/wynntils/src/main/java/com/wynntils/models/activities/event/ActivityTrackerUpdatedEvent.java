// Stand-in for Wynntils' event: the tracked activity changed.
package com.wynntils.models.activities.event;

import com.wynntils.core.text.StyledText;
import com.wynntils.models.activities.type.ActivityType;

import net.neoforged.bus.api.Event;

/**
 * Carries a tracker change; on untrack the name is empty and the task null.
 */
public class ActivityTrackerUpdatedEvent extends Event {
    private final ActivityType type;
    private final String name;
    private final StyledText task;

    public ActivityTrackerUpdatedEvent(ActivityType type, String name, StyledText task) {
        this.type = type;
        this.name = name;
        this.task = task;
    }

    public ActivityType getType() { return type; }

    public String getName() { return name; }

    public StyledText getTask() { return task; }
}
