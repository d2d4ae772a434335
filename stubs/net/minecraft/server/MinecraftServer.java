// Stand-in for Minecraft's MinecraftServer: its levels (sharing one level data), players and tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final LevelData levelData = new LevelData();

    /** Makes the overworld and the nether, each keeping its saved data under the world folder. */
    public MinecraftServer(Path worldDir) {
        // Only the overworld and the nether are made here, unlike Minecraft, which also makes the
        // End.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, levelData, new DimensionDataStorage(worldDir.resolve("data"))));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, levelData, new DimensionDataStorage(worldDir.resolve("DIM-1/data"))));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList getPlayerList() { return playerList; }

    public void tickServer() {
        // Posts only LevelTickEvent.Post, unlike NeoForge, which also posts LevelTickEvent.Pre
        // before each level ticks.
        for (ServerLevel level : levels.values()) {
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }
}
