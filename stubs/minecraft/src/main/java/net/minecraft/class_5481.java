// Stand-in for Minecraft's ordered text (OrderedText): one wrapped line.
package net.minecraft;

public record class_5481(String text) {
}
