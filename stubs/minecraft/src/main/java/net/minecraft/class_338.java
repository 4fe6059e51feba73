// Stand-in for Minecraft's chat HUD (ChatHud): each line prints as "[CHAT] ...".
package net.minecraft;

public class class_338 {
    /** Adds a line to chat. */
    public void method_1812(class_2561 message) {
        print(message);
    }

    static void print(class_2561 message) {
        System.out.println("[CHAT] " + (message instanceof class_5250 m ? m.show() : message.getString()));
    }
}
