// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position());
    }

    /** Moves the player to another level. */
    public void changeDimension(ServerLevel to) {
        serverLevel().players.remove(this);
        setLevel(to);
        to.players.add(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    /** Tries to sleep in a bed: only at night, unless a listener lifts the refusal. Null means asleep. */
    public BedSleepingProblem startSleepInBed(BlockPos bed) {
        BedSleepingProblem problem = serverLevel().isDay() ? BedSleepingProblem.NOT_POSSIBLE_NOW : null;
        CanPlayerSleepEvent event = new CanPlayerSleepEvent(this, bed, problem);
        NeoForge.EVENT_BUS.post(event);
        return event.getProblem();
    }
}
