// Stand-in for Wynntils' gear info: name, type and level requirement.
package com.wynntils.models.gear.type;

public record GearInfo(String name, GearType type, GearRequirements requirements) {
    public enum GearType {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS, RING, BRACELET, NECKLACE, SPEAR, WAND, DAGGER, BOW, RELIK
    }

    public record GearRequirements(int level) {
    }
}
