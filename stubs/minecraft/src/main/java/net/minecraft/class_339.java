// Stand-in for Minecraft's clickable widget (ClickableWidget): bounds and a message.
package net.minecraft;

public abstract class class_339 {
    protected int x, y, width, height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public void method_25358(int width) { this.width = width; }

    public void method_25355(class_2561 message) { this.message = message; }

    public class_2561 method_25369() { return message; }

    /** Whether the point lies on the widget. */
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Called when the widget is clicked at the point. */
    public void method_25348(double mouseX, double mouseY) {
    }

    /** Draws a box with the message centred on it. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(x, y, x + width, y + height, 0xFF404040);
        graphics.method_25300(class_310.method_1551().field_1772, message.getString(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
