// Stand-in for Wynntils' character class type.
package com.wynntils.models.character.type;

/**
 * Character classes, each with a display name.
 */
public enum ClassType {
    WARRIOR("Warrior"), ARCHER("Archer"), MAGE("Mage"), ASSASSIN("Assassin"), SHAMAN("Shaman");

    private final String name;

    ClassType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
