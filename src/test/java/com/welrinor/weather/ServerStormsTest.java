/*
 * Drives a dedicated server host, with the sable mod loaded, through the storm rules: forming
 * while it rains, sending the storm list to players, saving with the level, the /weather command,
 * local rain and thunder levels, sleeping under thunder and lightning striking a ship. The tests
 * share the host, overworld and player through static fields, so each calls reset, which rewrites
 * and reloads the storms config, clears the weather and the manager's storm list and moves the
 * player back to its spot. run ticks the host a given number of times and is how most checks let
 * game time pass.
 */
package com.welrinor.weather;

import static org.junit.jupiter.api.Assertions.*;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.WeatherCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player.BedSleepingProblem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.loading.host.Host;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Storms on a dedicated server with Sable (jobs 5 to 11, server side). Each test starts from clear weather and no storms. */
class ServerStormsTest {
    @TempDir
    static Path dir;
    static Host host;
    static ServerLevel ow;

    @BeforeAll
    static void start() throws IOException {
        host = new Host(Dist.DEDICATED_SERVER, dir, Set.of("sable"), 0, 0);
        ow = host.server.overworld();
    }

    /** Clear weather, no storms, the player back on its spot and the config at its defaults plus {@code toml}. */
    static StormManager reset(String toml) throws IOException {
        // The file is replaced whole under a [storms] table, so any key not in toml falls back to
        // its default and each call undoes the previous test's settings.
        Files.writeString(host.configDir.resolve("createsky-server.toml"), "[storms]\n" + toml);
        // The container's first config is the one reloaded from the new file; without the reload
        // the old values would stay in effect.
        ConfigTracker.reload(host.container.getConfigs().get(0), host.configDir);
        // Clear time 0, rain time 0, not raining and not thundering.
        ow.setWeatherParameters(0, 0, false, false);
        host.player.moveTo(0.5, 64, 0.5);
        StormManager m = StormManager.get(ow);
        // The list from storms() is cleared in place, which every test relies on to start with no
        // storms.
        m.storms().clear();
        return m;
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) host.tick();
    }

    /**
     * Throws when the manager holds no storms.
     */
    static Storm last(StormManager m) {
        return m.storms().get(m.storms().size() - 1);
    }

    /**
     * Builds a storm at x with the manager's next id, born at the current game time and ending at
     * end, the other values fixed; nextId++ reads then raises the counter, so storms made one
     * after another get different ids.
     */
    static Storm still(StormManager m, double x, long end) {
        return new Storm(m.nextId++, x, 0, 0, 0, ow.getGameTime(), end, 1, 1, 300, 0);
    }

    /**
     * The player joins only ow's player list, not the server's, so callers remove it from
     * ow.players() themselves, as the tests do in finally blocks.
     */
    static ServerPlayer playerAt(double x) {
        ServerPlayer p = new ServerPlayer(host.server, ow);
        p.moveTo(x, 64, 0);
        ow.players().add(p);
        return p;
    }

    @Test
    @DisplayName("job 5: storms form up-wind every 200 ticks while it rains, more with thunder and frequency, at most 32")
    void formation() throws IOException {
        StormManager m = reset("");
        // 2000 ticks of clear weather must form nothing.
        run(2000);
        assertTrue(m.storms().isEmpty());
        // Rain for 1,000,000 ticks without thunder, long enough that it never stops during the
        // test.
        ow.setWeatherParameters(0, 1_000_000, true, false);
        run(16000);
        // 16000 ticks span 80 of the 200-tick check points; exactly 2 storms are expected at the
        // default frequency without thunder.
        assertEquals(2, m.storms().size());
        for (Storm s : m.storms()) {
            // 2200..3500 blocks back along its own travel, at a check tick, without thunder.
            double back = -((s.x() - 0.5) * s.vx() + (s.z() - 0.5) * s.vz()) / Math.hypot(s.vx(), s.vz());
            assertTrue(back > 2199 && back < 3501, "up-wind: " + back);
            assertEquals(0, s.born() % 200);
            assertEquals(0, s.thunder());
        }
        // Cleared, so no storm ends within the next phase.
        m.storms().clear();
        ow.setWeatherParameters(0, 1_000_000, true, true);
        run(16000);
        // The same 16000 ticks with thunder are expected to give 3 storms, one more than without.
        assertEquals(3, m.storms().size());
        reset("frequency = 0.0\n");
        ow.setWeatherParameters(0, 1_000_000, true, true);
        run(4000);
        // 4000 ticks cover 20 check points, none of which may form a storm at frequency 0.
        assertTrue(m.storms().isEmpty());
        reset("frequency = 4.0\n");
        ow.setWeatherParameters(0, 1_000_000, true, true);
        run(8000);
        // 8000 ticks at frequency 4 with thunder are expected to give 12 storms, at least one of
        // them thundering.
        assertEquals(12, m.storms().size());
        assertTrue(m.storms().stream().anyMatch(s -> s.thunder() > 0));
        // Three players far apart could hold 36.
        List<ServerPlayer> more = List.of(playerAt(30000), playerAt(-30000));
        try {
            run(8000);
            // The list is not cleared first, so the 12 storms already held count toward the cap of
            // 32.
            assertEquals(32, m.storms().size());
        } finally {
            // Done in finally so the extra players stay out of later tests even when an assertion
            // fails.
            ow.players().removeAll(more);
        }
    }

    @Test
    @DisplayName("job 5/10: ended and far storms go; the list is sent on change, login, dimension change and respawn, only over the channel")
    void sync() throws IOException {
        StormManager m = reset("");
        run(1);
        ServerPlayer p = host.player;
        // Kept to be restored at the end; it must have had nothing sent, since the replacement
        // takes all traffic meanwhile.
        ServerGamePacketListenerImpl none = p.connection;
        // As if its client had registered the channel: what is sent is decoded with the payload's codec.
        p.connection = new ServerGamePacketListenerImpl(Set.of(StormsPayload.TYPE.id()), b -> NetworkRegistry.receive(b, p));
        try {
            long now = ow.getGameTime();
            // ending ends 3 ticks from now at x 0, near sits at x 11000 and the third at x 13000
            // is expected to be dropped as too far from the player at x 0.5.
            Storm ending = still(m, 0, now + 3), near = still(m, 11000, now + 100000);
            m.add(ending);
            m.add(near);
            m.add(still(m, 13000, now + 100000));
            run(1);
            // After one tick the far storm is gone while ending, with two ticks left, is still
            // listed.
            assertEquals(List.of(ending, near), m.storms());
            // Each sent payload is decoded on receipt, so the client list already matches the
            // server's.
            assertEquals(m.storms(), Storms.clientStorms());
            run(1);
            // The tick without a change sent nothing, so the count is still the one send for the
            // change.
            assertEquals(1, p.connection.sent);
            run(1);
            // ending has now passed its end and left both lists, which took a second send.
            assertEquals(List.of(near), Storms.clientStorms());
            assertEquals(2, p.connection.sent);
            // A player in the nether still hears of overworld changes.
            p.changeDimension(host.server.getLevel(Level.NETHER));
            m.add(ending);
            run(1);
            p.changeDimension(ow);
            host.server.getPlayerList().respawn(p);
            // From 2: the move to the nether sends one, the re-added storm one on the next tick,
            // the move back one and the respawn one, giving 6.
            assertEquals(6, p.connection.sent);
            ServerPlayer q = new ServerPlayer(host.server, ow);
            // q's payloads are thrown away; only its send count is checked.
            q.connection = new ServerGamePacketListenerImpl(Set.of(StormsPayload.TYPE.id()), b -> {});
            host.server.getPlayerList().placeNewPlayer(q);
            // q leaves both the server's and ow's player lists so later ticks and tests don't
            // include it.
            host.server.getPlayerList().getPlayers().remove(q);
            ow.players().remove(q);
            // Joining sends the list exactly once.
            assertEquals(1, q.connection.sent);
        } finally {
            p.connection = none;
        }
        assertEquals(0, none.sent);
    }

    @Test
    @DisplayName("job 6: storms are saved with the level as createsky_storms and come back on load")
    void saved() throws IOException {
        StormManager m = reset("");
        // Thunder then rain, each by command, leave two storms in the manager to save.
        host.weather("thunder", 6000);
        host.weather("rain", 6000);
        host.server.saveAll();
        assertTrue(Files.exists(dir.resolve("world/data/createsky_storms.dat")));
        // A new server on the same world folder reads the saved data back, so its storms and
        // nextId must equal the running manager's.
        StormManager back = StormManager.get(new MinecraftServer(dir.resolve("world")).overworld());
        assertEquals(m.storms(), back.storms());
        assertEquals(m.nextId, back.nextId);
    }

    @Test
    @DisplayName("job 7: /weather clear ends storms near the source in 1200 ticks; rain and thunder form a grown storm over it")
    void weatherCommand() throws IOException {
        StormManager m = reset("");
        // Taken before the commands so strength and centre are read at the tick the storms were
        // made.
        long now = ow.getGameTime();
        host.weather("thunder", 6000);
        host.weather("rain", 6000);
        for (Storm s : m.storms()) {
            // Each command storm starts at full strength, centred on the command's source at (0.5,
            // 0.5).
            assertEquals(1, s.strength(now));
            assertEquals(0.5, s.centerX(now), 1e-3);
            assertEquals(0.5, s.centerZ(now), 1e-3);
        }
        // The thunder command's storm comes first with thunder 1, the rain command's second with
        // 0.
        assertEquals(List.of(1F, 0F), m.storms().stream().map(Storm::thunder).toList());
        Storm far = still(m, 8000, now + 100000);
        m.add(far);
        host.weather("clear", 6000);
        // 1199 ticks after the clear all three storms remain; the next tick ends the two near the
        // source while far, 8000 blocks away, stays.
        run(1199);
        assertEquals(3, m.storms().size());
        run(1);
        assertEquals(List.of(far), m.storms());
        // From the nether: over every overworld player.
        ServerPlayer q = playerAt(8000);
        try {
            CommandSourceStack nether = new CommandSourceStack(host.server, host.server.getLevel(Level.NETHER), new Vec3(0, 64, 0));
            WeatherCommand.setThunder(nether, 6000);
            // Taken at the thunder command so the later clear can be checked against the same
            // 1200-tick limit.
            long by = ow.getGameTime() + 1200;
            // The thunder from the nether made storms over both overworld players, the host player
            // near 0.5 and q at 8000.
            assertEquals(1, Storms.thunderAt(ow, 0.5, 0.5));
            assertEquals(1, Storms.thunderAt(ow, 8000, 0));
            WeatherCommand.setClear(nether, 6000);
            // Every storm, far included, must end within 1200 ticks, since q stands at 8000 over
            // far.
            assertTrue(m.storms().stream().allMatch(s -> s.end() <= by));
        } finally {
            ow.players().remove(q);
        }
    }

    @Test
    @DisplayName("job 8/5: rain falls only under storms; server levels follow storms over players; vanilla without local storms")
    void localWeather() throws IOException {
        StormManager m = reset("");
        // Rain for 100000 ticks forms a storm, read back with last.
        host.weather("rain", 100000);
        Storm s = last(m);
        run(100);
        long now = ow.getGameTime();
        // centre is the block under the storm's centre at now; far, at x 20000, lies outside every
        // storm.
        BlockPos centre = BlockPos.containing(s.centerX(now), 64, s.centerZ(now)), far = new BlockPos(20000, 64, 0);
        ServerLevel nether = host.server.getLevel(Level.NETHER);
        assertTrue(ow.getLevelData().isRaining());
        assertTrue(ow.isRainingAt(centre));
        assertFalse(ow.isRainingAt(far));
        // At y 600, above the cloud top, no rain falls even over the centre.
        assertFalse(ow.isRainingAt(new BlockPos(centre.getX(), 600, centre.getZ())));
        BlockPos roof = new BlockPos(centre.getX(), 70, centre.getZ());
        // A plank at y 70 roofs the centre at y 64 and is removed right after, so later checks see
        // open sky again.
        ow.setBlockAndUpdate(roof, Blocks.OAK_PLANKS.defaultBlockState());
        assertFalse(ow.isRainingAt(centre));
        ow.setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());
        // Both levels are read with a partial tick of 1.
        assertEquals(List.of(1F, 0F), List.of(ow.getRainLevel(1), ow.getThunderLevel(1)));
        host.weather("thunder", 100000);
        run(1);
        assertEquals(List.of(1F, 1F), List.of(ow.getRainLevel(1), ow.getThunderLevel(1)));
        // Spectators and players at or above the cloud top don't count.
        host.player.setSpectator(true);
        run(1);
        // Spectator mode is turned off before the check but with no tick between, so the levels
        // still show the tick spent as a spectator.
        host.player.setSpectator(false);
        assertEquals(List.of(0F, 0F), List.of(ow.getRainLevel(1), ow.getThunderLevel(1)));
        host.player.moveTo(0.5, 600, 0.5);
        run(1);
        assertEquals(List.of(0F, 0F), List.of(ow.getRainLevel(1), ow.getThunderLevel(1)));
        // The nether does not follow storms: it reports rain even at far.
        assertTrue(nether.isRainingAt(far));
        assertEquals(1F, nether.getRainLevel(1));
        // Storms off: the vanilla rain level (1 after 100 ticks of rain) where the storms last gave 0.
        reset("enabled = false\n");
        // Raining and thundering by the vanilla flags, with storms switched off by the config.
        ow.setWeatherParameters(0, 100000, true, true);
        assertTrue(ow.isRainingAt(far));
        assertEquals(1F, ow.getRainLevel(1));
        // Restores the default config, storms on, for later tests.
        reset("");
    }

    @Test
    @DisplayName("job 9: under a local storm's thunder the daytime refusal to sleep is lifted, elsewhere it stays")
    void sleep() throws IOException {
        reset("");
        // Daytime, when sleeping is normally refused.
        host.setDayTime(6000);
        BlockPos bed = new BlockPos(0, 64, 0);
        assertEquals(BedSleepingProblem.NOT_POSSIBLE_NOW, host.player.startSleepInBed(bed));
        host.weather("rain", 6000);
        // Rain alone does not lift the refusal.
        assertEquals(BedSleepingProblem.NOT_POSSIBLE_NOW, host.player.startSleepInBed(bed));
        host.weather("thunder", 6000);
        // null means the player could start sleeping.
        assertNull(host.player.startSleepInBed(bed));
        // 5000 blocks away there is no local storm, so the daytime refusal stays.
        assertEquals(BedSleepingProblem.NOT_POSSIBLE_NOW, host.player.startSleepInBed(new BlockPos(5000, 64, 0)));
    }

    @Test
    @DisplayName("job 11: lightning near a ship under thunder moves onto a ship block and lights it, per chance, difficulty and fire tick")
    void shipStrike() throws IOException {
        // Blocks at 1000..1003 x 100 x 1000..1003 of ship space, shown at 10..14 in the world.
        for (int x = 1000; x < 1004; x++) for (int z = 1000; z < 1004; z++) {
            ow.setBlockAndUpdate(new BlockPos(x, 100, z), Blocks.OAK_PLANKS.defaultBlockState());
            // Air above each plank leaves room for fire at y 101.
            ow.setBlockAndUpdate(new BlockPos(x, 101, z), Blocks.AIR.defaultBlockState());
        }
        // The pose moves the ship by −990 on x and z, so ship block 1000 shows at world 10, which
        // fireUnder undoes with +990.
        SableCompanion.INSTANCE.addShip(ow, new BoundingBox3d(1000, 100, 1000, 1004, 101, 1004),
                new Pose3d(new Vector3d(-990, 0, -990), new Quaterniond()));
        // The bolt stays without thunder, with a chance of 0, or with the ship at the cloud top.
        reset("shipStrikeChance = 1.0\n");
        // Without thunder the bolt keeps its spawn x of 0.5.
        assertEquals(0.5, strike().getX());
        // A chance of 0, or a cloud top of 100 that puts the ship's planks at the cloud top, must
        // leave the bolt where it spawned.
        for (String toml : List.of("shipStrikeChance = 0.0\n", "shipStrikeChance = 1.0\ncloudTop = 100.0\n")) {
            reset(toml);
            host.weather("thunder", 6000);
            assertEquals(0.5, strike().getX());
        }
        reset("shipStrikeChance = 1.0\n");
        host.weather("thunder", 6000);
        // On easy the bolt lands on the ship but sets no fire; on normal with doFireTick off
        // neither; only normal with fire tick lights the plank.
        ow.setDifficulty(Difficulty.EASY);
        assertNull(fireUnder(strike()));
        ow.setDifficulty(Difficulty.NORMAL);
        ow.getGameRules().setBoolean(GameRules.RULE_DOFIRETICK, false);
        assertNull(fireUnder(strike()));
        ow.getGameRules().setBoolean(GameRules.RULE_DOFIRETICK, true);
        assertEquals(Blocks.OAK_PLANKS, fireUnder(strike()));
        // Restores the default config for later tests.
        reset("");
    }

    /**
     * Spawns a bolt at (0.5, 64, 0.5), outside the ship's 10..14 footprint; callers read its
     * position right after addFreshEntity, so any move onto the ship happens while it is added.
     */
    static LightningBolt strike() {
        LightningBolt bolt = new LightningBolt(ow);
        bolt.moveTo(0.5, 64, 0.5);
        ow.addFreshEntity(bolt);
        return bolt;
    }

    /** Where the bolt sits on the ship: the block under fire there, or null without fire. */
    static Object fireUnder(LightningBolt bolt) {
        // The bolt must sit inside the ship's world footprint of 10..14 and at y 101, on top of
        // the planks.
        assertTrue(bolt.getX() >= 10 && bolt.getX() <= 14 && bolt.getZ() >= 10 && bolt.getZ() <= 14 && bolt.getY() == 101, "on the ship");
        // Adding 990 maps the world position back into ship space; y 100 is the plank layer.
        BlockPos block = BlockPos.containing(bolt.getX() + 990, 100, bolt.getZ() + 990);
        // Fire is looked for one block above the struck plank.
        return ow.getBlockState(block.above()).is(Blocks.FIRE) ? ow.getBlockState(block).getBlock() : null;
    }
}
