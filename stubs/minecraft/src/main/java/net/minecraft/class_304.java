// Stand-in for Minecraft's key binding (KeyBinding): counts the presses of its key.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
        ALL.add(this);
    }

    /** Counts a press of the key on every binding for it. */
    public static void method_1420(int code) {
        ALL.stream().filter(b -> b.code == code).forEach(b -> b.timesPressed++);
    }

    /** Whether a press is left, taking it. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** A key binding category. */
    public record class_11900(String id) {
        public static final class_11900 field_62556 = new class_11900("misc");
    }
}
