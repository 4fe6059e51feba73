// Stand-in for Minecraft's screen (Screen): widgets, focus, and key, click and wheel dispatch.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that keeps widgets in add order, draws them, and routes keys and clicks to them.
 */
public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Gives the screen the client and its size, then builds its widgets. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.field_1772;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25395(class_339 element) {
        focused = element;
    }

    public class_339 method_25399() {
        return focused;
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        for (class_339 child : children) {
            child.method_25394(graphics, mouseX, mouseY, delta);
        }
    }

    public boolean method_25404(class_11908 keyInput) {
        // Only Escape is handled here; Minecraft also passes keys to the focused widget.
        if (keyInput.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        for (class_339 child : List.copyOf(children)) {
            // The first widget in add order that contains the point gets the click, with no active
            // or visible check.
            if (child.method_25405(click.comp_4798(), click.comp_4799())) {
                method_25395(child);
                child.method_25348(click.comp_4798(), click.comp_4799());
                return true;
            }
        }
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Whether Escape closes the screen. */
    public boolean method_25422() {
        return true;
    }

    /** Whether the screen pauses the game. */
    public boolean method_25421() {
        return true;
    }

    /** Closes the screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }
}
