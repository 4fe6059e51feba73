// Stand-in for Minecraft's client player (ClientPlayerEntity): messages to the player print as chat.
package net.minecraft;

public class class_746 {
    /** Shows a message to the player. */
    public void method_7353(class_2561 message, boolean overlay) {
        class_338.print(message);
    }
}
