// Stand-in for Minecraft's Level: a dimension with time, weather, a flat world of chunks and its
// entities. The weather follows the level data's flags, 0.01 a tick, as in the game.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(ResourceLocation.parse("the_nether"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final LevelData levelData;
    protected final RandomSource random = RandomSource.create();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final GameRules gameRules = new GameRules();
    private Difficulty difficulty = Difficulty.NORMAL;
    protected float oRainLevel, rainLevel, oThunderLevel, thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, LevelData levelData) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.levelData = levelData;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public LevelData getLevelData() { return levelData; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return levelData.gameTime; }
    public long getDayTime() { return levelData.dayTime; }
    public GameRules getGameRules() { return gameRules; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public int getMinBuildHeight() { return -64; }
    public ChunkSource getChunkSource() { return chunkSource; }

    public abstract List<? extends Player> players();

    /** The flat world's top block is at surfaceY() - 1. */
    public int surfaceY() { return 64; }

    /** The block the flat world starts with at height y. */
    public BlockState generated(int y) {
        int top = surfaceY() - 1;
        return (y > top || y < getMinBuildHeight() ? Blocks.AIR : y == top ? Blocks.GRASS_BLOCK : y > top - 4 ? Blocks.DIRT : Blocks.STONE)
                .defaultBlockState();
    }

    public boolean isLoaded(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, false) != null;
    }

    public BlockState getBlockState(BlockPos pos) {
        var chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, true).setBlockState(pos, state);
        return true;
    }

    /** The first free height above the column's top block. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return chunkSource.getChunk(x >> 4, z >> 4, true).getHeight(type, x, z) + 1;
    }

    /** Sky light: full where the sky is open above the position, none below cover. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
    }

    public float getRainLevel(float delta) {
        return Mth.lerp(delta, oRainLevel, rainLevel);
    }

    public float getThunderLevel(float delta) {
        return Mth.lerp(delta, oThunderLevel, thunderLevel) * getRainLevel(delta);
    }

    public void setRainLevel(float level) {
        oRainLevel = rainLevel = level;
    }

    public void setThunderLevel(float level) {
        oThunderLevel = thunderLevel = level;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    /** Rain reaches a position when it rains and nothing above the position covers it. */
    public boolean isRainingAt(BlockPos pos) {
        if (!this.isRaining()) return false;
        return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    /** Adds an entity, telling listeners first. */
    public boolean addFreshEntity(Entity entity) {
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    /** Moves the rain and thunder levels 0.01 a tick toward the weather flags. */
    protected void tickWeather() {
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        rainLevel = Mth.clamp(rainLevel + (levelData.raining ? 0.01F : -0.01F), 0F, 1F);
        thunderLevel = Mth.clamp(thunderLevel + (levelData.thundering ? 0.01F : -0.01F), 0F, 1F);
    }
}
