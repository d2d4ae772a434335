// Stand-in for Minecraft's ClientLevel: the client's copy of a level, with its sky colours, the
// sky flash and the sounds played in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public record Sound(SoundEvent event, SoundSource source, double x, double y, double z, float volume, float pitch) {}

    private final List<Player> players = new ArrayList<>();
    private final DimensionSpecialEffects effects;
    /** Sounds played so far, as the sound engine would hear them. */
    public final List<Sound> sounds = new ArrayList<>();
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension, LevelData levelData) {
        super(dimension, true, levelData);
        effects = dimension == OVERWORLD ? new DimensionSpecialEffects.OverworldEffects() : new DimensionSpecialEffects(Float.NaN);
    }

    @Override
    public List<Player> players() { return players; }

    public DimensionSpecialEffects effects() { return effects; }

    /** The sun's turn through the day: 0 at noon, 0.25 at dusk, 0.5 at midnight. */
    public float getTimeOfDay(float partialTick) {
        return (float) Mth.frac((getDayTime() + partialTick) / 24000.0 - 0.25);
    }

    /** Daylight, 0 at night to 1 by day. */
    private float daylight(float partialTick) {
        return Mth.clamp(Mth.cos(getTimeOfDay(partialTick) * (float) (Math.PI * 2)) * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        float d = daylight(partialTick);
        float grey = 1 - getRainLevel(partialTick) * 0.45F - getThunderLevel(partialTick) * 0.15F;
        return new Vec3(0.47 * d * grey, 0.65 * d * grey, 1.0 * d * grey);
    }

    public Vec3 getCloudColor(float partialTick) {
        float d = daylight(partialTick) * 0.9F + 0.1F;
        float rain = 1 - getRainLevel(partialTick) * 0.35F - getThunderLevel(partialTick) * 0.15F;
        return new Vec3(d * rain, d * rain, (d * 0.95 + 0.05) * rain);
    }

    /** Full at phase 0, none at the new moon, phase 4 of 8. */
    public float getMoonBrightness() {
        int phase = (int) (getDayTime() / 24000L % 8L + 8L) % 8;
        return Math.abs(4 - phase) / 4.0F;
    }

    public void setSkyFlashTime(int ticks) { skyFlashTime = ticks; }
    public int getSkyFlashTime() { return skyFlashTime; }

    public void playLocalSound(double x, double y, double z, SoundEvent event, SoundSource source, float volume, float pitch, boolean delayed) {
        sounds.add(new Sound(event, source, x, y, z, volume, pitch));
    }

    public void tick() {
        if (skyFlashTime > 0) skyFlashTime--;
    }
}
