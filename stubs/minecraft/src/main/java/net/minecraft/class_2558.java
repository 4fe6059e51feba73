// Stand-in for Minecraft's click event (ClickEvent): only the open-URL kind.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** Opens an address. */
    record class_10608(URI uri) implements class_2558 {
    }
}
