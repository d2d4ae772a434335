// Stand-in for Minecraft's level data: time and weather flags and their countdowns.
package net.minecraft.world.level.storage;

public class LevelData {
    public long gameTime, dayTime;
    public boolean raining, thundering;
    public int clearWeatherTime, rainTime, thunderTime;

    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
}
