// Stand-in for Minecraft's ServerLevel: a level the server ticks, with players, saved data and
// the weather countdowns of the level data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelData levelData, DimensionDataStorage dataStorage) {
        super(dimension, false, levelData);
        this.server = server;
        this.dataStorage = dataStorage;
        if (levelData.raining) setRainLevel(1F);
        if (levelData.thundering) setThunderLevel(1F);
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() { return players; }

    /** Day time for sleeping: from sunrise until dusk. */
    public boolean isDay() {
        long t = getDayTime() % 24000L;
        return t < 12542L || t >= 23460L;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        levelData.clearWeatherTime = clearTime;
        levelData.rainTime = weatherTime;
        levelData.thunderTime = weatherTime;
        levelData.raining = raining;
        levelData.thundering = thundering;
    }

    /** One tick: time moves on (the overworld owns it), weather timers run out, levels follow. */
    public void tick() {
        if (dimension() == OVERWORLD) {
            levelData.gameTime++;
            levelData.dayTime++;
            if (levelData.clearWeatherTime > 0) levelData.clearWeatherTime--;
            if (levelData.rainTime > 0 && --levelData.rainTime == 0) levelData.raining = false;
            if (levelData.thunderTime > 0 && --levelData.thunderTime == 0) levelData.thundering = false;
        }
        tickWeather();
    }
}
