// Stand-in for Minecraft's CloudStatus: the Clouds video setting.
package net.minecraft.client;

public enum CloudStatus { OFF, FAST, FANCY }
