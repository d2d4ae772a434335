// Stand-in for NeoForge's loader and the game's main loop: applies the mixins, constructs the mod
// for a side, loads its configs, posts what NeoForge posts to it, runs an overworld server level
// with one player and, on a client, a client level rendered frame by frame in a real GL window.
package net.neoforged.fml.loading.host;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.seibel.distanthorizons.api.DhApi;
import com.welrinor.CreateSky;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.WeatherCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public final class Host {
    public final Dist dist;
    public final Path configDir;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(CreateSky.MODID, modBus);
    public final MinecraftServer server;
    public final ServerPlayer player;
    /** The client, or null on a dedicated server. */
    public final Minecraft minecraft;
    public final int width, height;
    private final boolean dh;
    private long window;

    /**
     * Starts the mod on a side, with the given mods present, its configs under {@code runDir/config}
     * and its world under {@code runDir/world}.
     */
    public Host(Dist dist, Path runDir, Set<String> mods, int width, int height) throws IOException {
        this.dist = dist;
        this.width = width;
        this.height = height;
        MixinAgent.boot(dist.isClient() ? "CLIENT" : "SERVER");
        configDir = runDir.resolve("config");
        Files.createDirectories(configDir);
        FMLPaths.CONFIGDIR.set(configDir);
        ModList.get().setLoaded(mods);
        dh = dist.isClient() && mods.contains("distanthorizons");
        minecraft = dist.isClient() ? openWindow() : null;
        if (dh) DhApi.install();

        new CreateSky(modBus, container, dist);
        // No COMMON config is ever loaded here, though NeoForge loads those on both sides.
        if (minecraft != null) ConfigTracker.load(container, ModConfig.Type.CLIENT, configDir);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (minecraft != null) {
            modBus.post(new RegisterClientReloadListenersEvent(minecraft.getResourceManager()));
            minecraft.getResourceManager().reload();
        }

        server = new MinecraftServer(runDir.resolve("world"));
        // Server configs come from the shared config folder here, while NeoForge reads them from
        // the world's serverconfig folder as the server starts.
        ConfigTracker.load(container, ModConfig.Type.SERVER, configDir);
        ServerLevel overworld = server.overworld();
        loadChunks(overworld);
        player = new ServerPlayer(server, overworld);
        player.moveTo(0.5, overworld.surfaceY(), 0.5);
        if (minecraft != null) {
            ClientLevel level = new ClientLevel(Level.OVERWORLD, new LevelData());
            loadChunks(level);
            minecraft.level = level;
            minecraft.player = new LocalPlayer(level);
            level.players().add(minecraft.player);
            syncClient();
        }
        // The client announces the channels it registered; a dedicated server has no client here.
        player.connection = new ServerGamePacketListenerImpl(minecraft != null ? NetworkRegistry.channels() : Set.of(),
                bytes -> { if (minecraft != null) NetworkRegistry.receive(bytes, minecraft.player); });
        server.getPlayerList().placeNewPlayer(player);
    }

    private static void loadChunks(Level level) {
        // A fixed 17 by 17 square of chunks around the origin loads once, while the game loads and
        // unloads chunks around players by view distance.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) level.getChunkSource().getChunk(x, z, true);
    }

    private Minecraft openWindow() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, "createsky", 0, 0);
        if (window == 0) throw new IllegalStateException("No OpenGL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return new Minecraft(width, height);
    }

    /** Runs vanilla's /weather as the player: "clear", "rain" or "thunder", for a duration in ticks. */
    public int weather(String kind, int duration) {
        var source = player.createCommandSourceStack();
        return switch (kind) {
            case "clear" -> WeatherCommand.setClear(source, duration);
            case "rain" -> WeatherCommand.setRain(source, duration);
            case "thunder" -> WeatherCommand.setThunder(source, duration);
            default -> throw new IllegalArgumentException(kind);
        };
    }

    public void setDayTime(long time) {
        server.overworld().getLevelData().dayTime = time;
        if (minecraft != null) syncClient();
    }

    /** What the game's packets carry to the client: time, weather flags and the server's rain and thunder levels. */
    private void syncClient() {
        ServerLevel from = server.overworld();
        ClientLevel to = minecraft.level;
        to.getLevelData().gameTime = from.getGameTime();
        to.getLevelData().dayTime = from.getDayTime();
        to.getLevelData().raining = from.getLevelData().raining;
        to.getLevelData().thundering = from.getLevelData().thundering;
        to.setRainLevel(from.getRainLevel(1.0F));
        to.setThunderLevel(from.getThunderLevel(1.0F));
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ());
    }

    /** One game tick: the server's levels, then the client's tick and one frame. */
    public void tick() {
        server.tickServer();
        if (minecraft == null) return;
        syncClient();
        minecraft.level.tick();
        // Only the Post event is posted, though NeoForge also posts ClientTickEvent.Pre before the
        // client tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // One frame is drawn per tick, while the game renders frames on their own schedule, not
        // tied to ticks.
        renderFrame();
    }

    public void renderFrame() {
        RenderSystem.replayQueue();
        // The partial tick is always 0, so each frame shows the state at the last tick, while the
        // game passes the fraction of a tick elapsed.
        DeltaTracker delta = runsNormally -> 0.0F;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(minecraft.level, minecraft.player);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        Matrix4f view = camera.viewMatrix();
        // The field of view is fixed at 70 degrees, the game's default, and no FOV option or
        // effect changes it.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), width / (float) height, 0.05F,
                minecraft.gameRenderer.getDepthFar());
        if (dh) DhApi.renderFrame(projection, view, width, height);
        minecraft.levelRenderer.renderLevel(delta, false, camera, minecraft.gameRenderer, view, projection);
        GL11.glFinish();
    }

    /** Writes the main target's colour as a PNG. */
    public void saveFrame(Path png) throws IOException {
        RenderTarget main = minecraft.getMainRenderTarget();
        ByteBuffer pixels = BufferUtils.createByteBuffer(main.width * main.height * 4);
        main.bindWrite(false);
        GL11.glReadPixels(0, 0, main.width, main.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(main.width, main.height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < main.height; y++) {
            for (int x = 0; x < main.width; x++) {
                int i = ((main.height - 1 - y) * main.width + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | (pixels.get(i + 2) & 0xFF));
            }
        }
        if (png.getParent() != null) Files.createDirectories(png.getParent());
        ImageIO.write(image, "png", png.toFile());
    }

    /** Saves the world and, on a client, leaves it and closes the window. */
    public void stop() {
        server.saveAll();
        if (minecraft == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
}
