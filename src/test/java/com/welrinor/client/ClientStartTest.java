/*
 * Builds one client Host that every test shares. start() writes an old-named client file, an
 * old-named server file and a new server file, starts the host, records whether storms are active
 * at login, then sets a long thunderstorm and ticks once so the server forms it and sends it. The
 * tests check the rename of the old files, sky settings and their layer maths, storm syncing and
 * the payload codec, rain and thunder at the camera, flash and thunder timing, and the
 * configuration screen. Tests that log out respawn before they end, so later tests still find the
 * storm list on the client.
 */
package com.welrinor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.welrinor.config.SkyConfig;
import com.welrinor.config.SkySettings;
import com.welrinor.config.StormConfig;
import com.welrinor.weather.Storm;
import com.welrinor.weather.StormManager;
import com.welrinor.weather.Storms;
import com.welrinor.weather.StormsPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.host.Host;
import net.neoforged.fml.loading.host.MixinAgent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started on a client host, with a thunderstorm formed over the player by /weather. */
class ClientStartTest {
    // Old names on disk before the start: the client file moves; the server one stays, as the new file wins.
    static final String OLD_SERVER = "[storms]\nspeed = 8.0\n";
    static Host host;
    static Minecraft mc;
    static Path cfg;
    /**
     * Read before any test can log out; sync() asserts it.
     */
    static boolean activeAtLogin;

    @BeforeAll
    static void start(@TempDir Path run) throws Exception {
        // createDirectories returns the directory it made, kept for the later file checks.
        cfg = Files.createDirectories(run.resolve("config"));
        // A thin deck without far clouds keeps frames cheap; blockSize 99 is out of range.
        Files.writeString(cfg.resolve("createskys-client.toml"), "[clouds]\ncloudHeight = 300\ncloudThickness = 32\n"
                + "blockSize = 99\nseed = 77\n[quality]\nfarClouds = false\ncloudSteps = 64\nshaftSteps = 8\n");
        // Checked in start() to stay byte for byte; its speed 8.0 loses to the 0.5 in the new
        // file.
        Files.writeString(cfg.resolve("createskys-server.toml"), OLD_SERVER);
        // The slowest storms stay over the player.
        Files.writeString(cfg.resolve("createsky-server.toml"), "[storms]\nspeed = 0.5\n");
        // Building the host loads the mod, which moves the old client file and reads
        // createsky-server.toml.
        host = new Host(Dist.CLIENT, run, Set.of(), 160, 90);
        mc = host.minecraft;
        activeAtLogin = Storms.clientActive();
        // A million ticks of thunder, so the storm lasts through every test.
        host.weather("thunder", 1_000_000);
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** The client's half of a tick, without the server or a frame. */
    static void clientTick() {
        // No server tick runs here, so the client's game time is moved on by hand; flashes() reads
        // it for StormFlashes.fill and for when the thunder is heard.
        mc.level.getLevelData().gameTime++;
        mc.level.tick();
        // Posting the tick event runs the client tick listeners as a real tick would.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    static void leave() {
        // Its listener clears the client storm list, as sync() checks.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    static void respawn() {
        // A respawn through the server's player list sends the storm list again, as sync() checks.
        host.server.getPlayerList().respawn(host.player);
    }

    static float[] weatherSeenFrom(double eyeY) {
        // The player's feet go 1.62 below eyeY, the standing eye height, so the camera ends up at
        // eyeY.
        mc.player.moveTo(0.5, eyeY - 1.62, 0.5);
        // A frame moves the camera to the player and sets the client rain and thunder from it,
        // read here at partial tick 0.
        host.renderFrame();
        return new float[] {mc.level.getRainLevel(0), mc.level.getThunderLevel(0)};
    }

    @Test
    @DisplayName("job 1: start on a client")
    void start() throws Exception {
        assertFalse(Files.exists(cfg.resolve("createskys-client.toml")));
        assertTrue(Files.exists(cfg.resolve("createsky-client.toml")));
        // The old server file is left as it was, next to the new one.
        assertEquals(OLD_SERVER, Files.readString(cfg.resolve("createskys-server.toml")));
        // 0.5 comes from the new server file, not the 8.0 of the old one.
        assertEquals(0.5, StormConfig.speed());
        // On a client both specs are registered, the storm spec first.
        assertEquals(List.of(StormConfig.SPEC, SkyConfig.SPEC), host.container.getConfigs().stream().map(ModConfig::getSpec).toList());
        assertTrue(SkyConfig.SPEC.isLoaded());
        // The sleep listener lifts the daytime refusal under the storm's thunder.
        assertNull(host.player.startSleepInBed(BlockPos.containing(0.5, 64, 0.5)));
        // The render hooks draw ours in place of vanilla's clouds.
        host.renderFrame();
        assertTrue(SkyRenderer.active());
        // vanillaCloudFrames counts frames in which vanilla's clouds ran; zero means the clouds
        // hook skipped every one.
        assertEquals(0, mc.levelRenderer.vanillaCloudFrames);
        assertFalse(MixinAgent.LOADED.contains("com.welrinor.client.compat.DhBridge"));
        // The reload listener: programs are only read again after a reload, a broken one falls back to vanilla's.
        Path pack = cfg.resolveSibling("pack");
        // A density.fsh whose whole text is "broken" cannot compile.
        Files.writeString(Files.createDirectories(pack.resolve("assets/createsky/shaders/clouds")).resolve("density.fsh"), "broken");
        mc.getResourceManager().packs.add(pack);
        host.renderFrame();
        // Adding the pack alone changes nothing, as the programs are not read again until a
        // reload.
        assertTrue(SkyRenderer.active());
        mc.getResourceManager().reload();
        host.renderFrame();
        assertFalse(SkyRenderer.active());
        // The one frame after the failed reload used vanilla's clouds.
        assertEquals(1, mc.levelRenderer.vanillaCloudFrames);
        mc.getResourceManager().packs.clear();
        // With the pack gone, the next reload builds working programs and ours come back.
        mc.getResourceManager().reload();
        host.renderFrame();
        assertTrue(SkyRenderer.active());
    }

    @Test
    @DisplayName("job 3: sky settings follow the client file on load and reload")
    void skySettings() throws Exception {
        // get() is called again after each reload, so s is read anew further down.
        SkySettings s = SkySettings.get();
        assertEquals(300, s.cloudHeight);
        assertEquals(77, s.seed);
        // Corrected to the default, and the file rewritten.
        assertEquals(4, s.blockSize);
        Path file = cfg.resolve("createsky-client.toml");
        String text = Files.readString(file);
        assertTrue(text.contains("blockSize = 4"), text);
        // 32 / 12 rounds up to 3, to 8, then the floor of 16; the shape keeps the full thickness.
        assertEquals(16, s.layers(12));
        assertEquals(32, s.shapeHeight());
        ModConfig client = host.container.getConfigs().get(1);
        // text already holds the corrected blockSize = 4, so both replaces find their lines.
        Files.writeString(file, text.replace("cloudThickness = 32", "cloudThickness = 512").replace("blockSize = 4", "blockSize = 2"));
        ConfigTracker.reload(client, cfg);
        s = SkySettings.get();
        // 512 / 5 = 102.4 rounds up to 103, to 104; 512 / 2 caps at 128 layers, so the shape is 256 tall.
        assertEquals(104, s.layers(5));
        assertEquals(128, s.layers(2));
        assertEquals(256, s.shapeHeight());
        // Writing the original text back restores thickness 32 and block size 4 for the other
        // tests.
        Files.writeString(file, text);
        ConfigTracker.reload(client, cfg);
        assertEquals(32, SkySettings.get().cloudThickness);
    }

    @Test
    @DisplayName("job 10: the storm list reaches the client on login, dimension change and respawn; leaving clears it")
    void sync() {
        assertTrue(activeAtLogin);
        List<Storm> storms = StormManager.get(host.server.overworld()).storms();
        // The storm set by start() is on the server, so the comparisons below are not between
        // empty lists.
        assertFalse(storms.isEmpty());
        assertEquals(storms, Storms.clientStorms());
        leave();
        assertEquals(List.of(), Storms.clientStorms());
        assertFalse(Storms.clientActive());
        // A dimension change sends the list again after the logout cleared it.
        host.player.changeDimension(host.server.getLevel(Level.NETHER));
        assertEquals(storms, Storms.clientStorms());
        host.player.changeDimension(host.server.overworld());
        leave();
        // Logged out first, so the list seen after the respawn has to come from the respawn.
        respawn();
        assertEquals(storms, Storms.clientStorms());
        assertTrue(Storms.clientActive());
        // Every field survives the codec, VarInt and VarLong ones negative or large.
        StormsPayload p = new StormsPayload(List.of(storms.get(0),
                new Storm(-7, -1e6, 2.5, -0.3f, 0.1f, -40L, 1L << 40, 0, 9, 700f, 0.5f)));
        FriendlyByteBuf buf = new FriendlyByteBuf();
        StormsPayload.CODEC.encode(buf, p);
        assertEquals(p, StormsPayload.CODEC.decode(buf));
        // Nothing is left over, so the decoder read exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    @DisplayName("job 8: client rain and thunder come from the storms at the camera, eased out near the cloud top")
    void weatherAtCamera() {
        SkySettings s = SkySettings.get();
        // With cloudHeight 300 and shapeHeight 32, top is 332 and from is 332 - 9.6 = 322.4;
        // weather fades between the two.
        double top = s.cloudHeight + s.shapeHeight(), from = top - 0.3 * s.shapeHeight();
        // A full tick puts the camera at the player and the client's time back with the server's.
        host.tick();
        float[] ground = {mc.level.getRainLevel(0), mc.level.getThunderLevel(0)};
        // The middle, 327.2 with these settings, should give half the ground values, and the cloud
        // top none.
        float[] half = weatherSeenFrom((from + top) / 2), high = weatherSeenFrom(top);
        assertTrue(ground[0] > 0.9f && ground[1] > 0.9f, ground[0] + " " + ground[1]);
        // Exactly half at the midpoint means the fade runs in a straight line from from to top.
        assertEquals(ground[0] / 2, half[0], 1e-4);
        assertEquals(ground[1] / 2, half[1], 1e-4);
        assertArrayEquals(new float[2], high);
    }

    @Test
    @DisplayName("job 12: storms flash, thunder follows after its travel time, bolts flash and light the clouds")
    void flashes() {
        ClientLevel level = mc.level;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        float[] f = new float[16];
        // Leaving drops flashes and thunder still pending from earlier ticks.
        leave();
        clientTick();
        respawn();
        // Emptied so the loop stops at the first sound played after this respawn.
        level.sounds.clear();
        long start = -1;
        double distance = 0;
        // At most 5000 client ticks, ending as soon as any sound is played.
        for (int i = 0; i < 5000 && level.sounds.isEmpty(); i++) {
            clientTick();
            // fill writes flashes into f and returns how many there are; distance is the length of
            // f's first three values and f[3] must be above zero.
            if (start < 0 && StormFlashes.fill(f, cam.x, cam.y, cam.z, level.getGameTime()) > 0) {
                start = level.getGameTime();
                distance = Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
                assertTrue(f[3] > 0 && level.getSkyFlashTime() > 0);
                // No storms, no further flashes; the thunder on its way still comes.
                host.player.connection.send(new StormsPayload(List.of()));
            }
        }
        // Sound here travels 343 / 20 = 17.15 blocks per tick; a flash 171.5 blocks away is due 10
        // ticks after start.
        double due = start + distance / (343 / 20.0);
        long heard = level.getGameTime();
        respawn();
        // The thunder must come no earlier than due and within one tick after it.
        assertTrue(start > 0 && heard >= due - 1e-3 && heard < due + 1.001, start + " " + distance + " " + heard);
        assertEquals(SoundEvents.LIGHTNING_BOLT_THUNDER, level.sounds.get(0).event());

        leave();
        clientTick();
        mc.level.addFreshEntity(new LightningBolt(mc.level));
        // While logged out a bolt gives no flash, so fill returns 0.
        assertEquals(0, StormFlashes.fill(f, 0, 0, 0, level.getGameTime()));
        respawn();
        mc.level.addFreshEntity(new LightningBolt(mc.level));
        host.renderFrame();
        // After the respawn a bolt reaches the renderer's frame, with a count above zero and a
        // positive value at index 3.
        assertTrue(SkyRenderer.frame.flashCount > 0 && SkyRenderer.frame.flashes[3] > 0);
    }

    @Test
    @DisplayName("job 20: NeoForge's configuration screen lists both files")
    void configScreen() {
        // The screen is made with a null parent screen.
        ConfigurationScreen screen = (ConfigurationScreen) host.container.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow().createScreen(host.container, null);
        // Each entry reads as the file name, a colon, then the option's path.
        assertTrue(screen.entries.containsAll(List.of("createsky-server.toml: storms.speed",
                "createsky-client.toml: clouds.cloudHeight", "createsky-client.toml: quality.shaftSteps")), screen.entries.toString());
    }
}
