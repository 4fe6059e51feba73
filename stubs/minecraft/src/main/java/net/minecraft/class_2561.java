// Stand-in for Minecraft's text (Text): only what the mod calls.
package net.minecraft;

public interface class_2561 {
    String getString();

    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
