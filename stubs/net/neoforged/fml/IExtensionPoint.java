// Stand-in for NeoForge's IExtensionPoint: what a mod hands the loader through its container.
package net.neoforged.fml;

public interface IExtensionPoint {}
