// Stand-in for Wynntils' styled text: a string with Minecraft formatting codes.
package com.wynntils.core.text;

public final class StyledText {
    private final String text;

    private StyledText(String text) {
        this.text = text;
    }

    public static StyledText fromString(String text) {
        return new StyledText(text);
    }

    public String getString() {
        return text;
    }

    public String getStringWithoutFormatting() {
        return text.replaceAll("§.", "");
    }
}
