// Stand-in for Minecraft's key input: the key code.
package net.minecraft;

public record class_11908(int comp_4795) {
}
