// Stand-in for Minecraft's mutable text (MutableText): a literal, its style and appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = new class_2583(null);

    class_5250(String literal) {
        this.literal = literal;
    }

    /** Appends a part. */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** Changes the style. */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(literal);
        siblings.forEach(s -> b.append(s.getString()));
        return b.toString();
    }

    /** The text as the stand-in client prints it: each click event's address follows its part. */
    public String show() {
        StringBuilder b = new StringBuilder(literal);
        if (style.clickEvent() instanceof class_2558.class_10608 openUrl) {
            b.append(" <").append(openUrl.uri()).append('>');
        }
        siblings.forEach(s -> b.append(s instanceof class_5250 m ? m.show() : s.getString()));
        return b.toString();
    }
}
