// Stand-in for Wynntils' skill type.
package com.wynntils.models.elements.type;

/**
 * Skills, each with a display name.
 */
public enum Skill {
    STRENGTH("Strength"), DEXTERITY("Dexterity"), INTELLIGENCE("Intelligence"), DEFENCE("Defence"), AGILITY("Agility");

    private final String displayName;

    Skill(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
