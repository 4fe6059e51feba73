// Stand-in for Minecraft's text renderer (TextRenderer): fixed-width glyphs, formatting codes
// take no room, and lines wrap on spaces and line breaks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int GLYPH_WIDTH = 6;

    /** Width of a string. */
    public int method_1727(String text) {
        return text.replaceAll("§.", "").length() * GLYPH_WIDTH;
    }

    /** Wraps a text into lines no wider than the width, where a word allows it. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = null;
            for (String word : paragraph.split(" ")) {
                if (line == null) {
                    line = word;
                } else if (method_1727(line + " " + word) <= width) {
                    line += " " + word;
                } else {
                    lines.add(new class_5481(line));
                    line = word;
                }
            }
            lines.add(new class_5481(line == null ? "" : line));
        }
        return lines;
    }
}
