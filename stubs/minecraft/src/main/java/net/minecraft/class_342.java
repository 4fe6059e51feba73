// Stand-in for Minecraft's text field (TextFieldWidget).
package net.minecraft;

/**
 * A one-line text field, cut to its maximum length, whose typing always appends at the end, unlike
 * Minecraft, which writes at the cursor.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private boolean drawsBackground = true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public void method_1856(boolean drawsBackground) { this.drawsBackground = drawsBackground; }

    public void method_1888(boolean editable) { this.editable = editable; }

    public void method_1852(String text) { this.text = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    public String method_1882() { return text; }

    /** Types text at the end, if the field is editable. */
    public void method_1867(String typed) {
        if (editable) {
            method_1852(text + typed);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        if (drawsBackground) {
            graphics.method_25294(x, y, x + width, y + height, 0xFF000000);
        }
        graphics.method_51433(class_310.method_1551().field_1772, text + (editable ? "_" : ""), x + 4, y + (height - 8) / 2,
                editable ? 0xFFE0E0E0 : 0xFF707070, true);
    }
}
