// Stand-in for Minecraft's ShaderInstance: the game's shader program, which caches the program it
// applied last so it can skip binding it again.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private static int lastProgramId = -1;
    private static ShaderInstance lastAppliedShader;
}
