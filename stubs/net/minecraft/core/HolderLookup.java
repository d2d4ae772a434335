// Stand-in for Minecraft's HolderLookup: the registries handed to saved data (unused here).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
