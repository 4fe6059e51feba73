// Stand-in for Minecraft's client world (ClientWorld): present once the player has joined.
package net.minecraft;

public class class_638 {
}
