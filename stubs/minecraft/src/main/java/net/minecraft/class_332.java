// Stand-in for Minecraft's draw context (DrawContext). The renderer is not rebuilt: each draw
// call becomes one text line (kind, position, colour, string) for a sink the host chooses.
package net.minecraft;

import java.util.function.Consumer;

public class class_332 {
    private final Consumer<String> sink;

    public class_332(Consumer<String> sink) {
        this.sink = sink;
    }

    private void draw(String kind, int x, int y, int color, String text) {
        sink.accept(String.format("%s %d %d #%08X %s", kind, x, y, color, text));
    }

    /** Fills a rectangle. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        draw("fill", x1, y1, color, "to " + x2 + " " + y2);
    }

    /** Draws a string. */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        draw("text", x, y, color, text);
    }

    /** Draws a wrapped line. */
    public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        draw("text", x, y, color, text.text());
    }

    /** Draws a string centred on x. */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        draw("text", centerX - textRenderer.method_1727(text) / 2, y, color, text);
    }

    /** Clips later drawing to a rectangle. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        sink.accept("clip " + x1 + " " + y1 + " to " + x2 + " " + y2);
    }

    /** Ends the clip. */
    public void method_44380() {
        sink.accept("clip off");
    }
}
