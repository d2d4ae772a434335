// Stand-in for Minecraft's CommandSourceStack: who runs a command, where.
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only the server, level and position; the game's class also carries the source entity,
 * rotation, permission level and output.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position) {
        this.server = server;
        this.level = level;
        this.position = position;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
}
