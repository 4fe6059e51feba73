// Stand-in for Minecraft's text style (Style): only the click event.
package net.minecraft;

public record class_2583(class_2558 clickEvent) {
    /** With a click event. */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(event);
    }
}
