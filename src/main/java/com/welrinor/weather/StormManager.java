package com.welrinor.weather;

import com.welrinor.config.StormConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Overworld storms, saved with the level and sent to clients.
 *
 * {@link #tick} drops ended storms and storms far from every player, every
 * {@code CHECK_EVERY} ticks rolls for new storms up-wind of each player while
 * it rains, updates the server weather, and sends the storm list to players
 * whenever it changed.
 */
public final class StormManager extends SavedData {

    /**
     * The saved-data file name; renaming it loses saved storms.
     */
    private static final String NAME = "createsky_storms";
    private static final int CHECK_EVERY = 200;
    private static final int MAX_STORMS = 32;
    /** Storms farther than this from every player are dropped. */
    private static final double FORGET = 12_000.0;

    private final List<Storm> storms = new ArrayList<>();
    /**
     * Ids are saved and only increase. The id fixes each storm's shape through phase, so reusing
     * one would repeat a shape.
     */
    int nextId = 1;
    /**
     * Starts true so the first tick sends the list.
     */
    private boolean changed = true;

    public static StormManager get(ServerLevel level) {
        return level.getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StormManager::new, StormManager::load, null), NAME);
    }

    /**
     * This is the live list, not a copy.
     */
    public List<Storm> storms() {
        return storms;
    }

    void tick(ServerLevel level) {
        long now = level.getGameTime();
        // With no players in the level, storms are only dropped when they end.
        List<ServerPlayer> players = level.players();

        // Ended storms are always removed. Distance drops them only while players are present.
        if (storms.removeIf(s -> now >= s.end()
                || (!players.isEmpty() && farFromAll(s, players, now)))) {
            changed();
        }

        // Every 200 ticks of game time, 10 seconds at 20 ticks per second.
        if (now % CHECK_EVERY == 0) {
            formNearPlayers(level, players, now);
        }

        // After formation, so a brand-new cloud that is already over the player
        // raises the dimension's rain this same tick.
        Storms.updateServerWeather(level);

        if (changed) {
            changed = false;
            StormsPayload payload = payload();
            // Goes to every player on the server, not only those in this level.
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                send(p, payload); // only to clients that registered the channel
            }
        }
    }

    private static void send(ServerPlayer player, StormsPayload payload) {
        if (player.connection.hasChannel(StormsPayload.TYPE.id())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    StormsPayload payload() {
        // List.copyOf is an immutable snapshot, so later edits to storms do not change a payload
        // already built.
        return new StormsPayload(List.copyOf(storms));
    }

    /** While it rains, may start a storm up-wind of each player that has too
     * few storms nearby. */
    private void formNearPlayers(ServerLevel level, List<ServerPlayer> players, long now) {
        boolean raining = level.getLevelData().isRaining();
        boolean thundering = raining && level.getLevelData().isThundering();
        double frequency = StormConfig.frequency();
        if (!raining || frequency <= 0) {
            return;
        }
        RandomSource rng = level.getRandom();
        // Frequency 1 allows 2 nearby storms in plain rain and 3 in thunder. Frequency 0.4 gives
        // ceil(0.8) = 1 and ceil(1.2) = 2.
        int cap = (int) Math.ceil((thundering ? 3.0 : 2.0) * frequency);
        for (ServerPlayer p : players) {
            // Checked per player, so storms formed earlier in this loop count toward the limit.
            if (storms.size() >= MAX_STORMS) {
                return;
            }
            // Count storms already near this player.
            int near = 0;
            for (Storm s : storms) {
                double dx = s.centerX(now) - p.getX();
                double dz = s.centerZ(now) - p.getZ();
                if (dx * dx + dz * dz < 5000.0 * 5000.0) {
                    near++;
                }
            }
            if (near >= cap) {
                continue;
            }
            // Per player, about once a minute on average.
            if (rng.nextDouble() < 0.18 * frequency) {
                // When it is thundering, 75% of new storms carry thunder.
                formUpwind(p.position(), thundering && rng.nextFloat() < 0.75f, rng, now);
            }
        }
    }

    /** Starts a storm up-wind of {@code pos}, so the wind carries it across. */
    private void formUpwind(Vec3 pos, boolean thunder, RandomSource rng, long now) {
        double[] dir = velocity(rng);
        double speed = Math.hypot(dir[0], dir[1]);
        double ux = dir[0] / speed, uz = dir[1] / speed; // travel direction, unit
        double back = 2200.0 + rng.nextDouble() * 1300.0; // 2200..3500 upstream
        double side = (rng.nextDouble() * 2.0 - 1.0) * 1800.0;
        // Up-wind is -u; sideways is (-uz, ux).
        double x = pos.x - ux * back - uz * side;
        double z = pos.z - uz * back + ux * side;
        float radius = radius(thunder, rng);
        // Long enough to travel the distance back plus a margin past the player.
        long life = (long) ((back + 4000.0) / speed);
        int grow = (int) Math.min(6000, life * 0.15);
        int fade = (int) Math.min(4800, life * 0.15);
        add(new Storm(nextId++, x, z, (float) dir[0], (float) dir[1],
                now, now + life, grow, fade, radius, thunder ? 1.0f : 0.0f));
    }

    /** A storm that is already fully grown and centred on {@code pos} now. */
    private void formOver(Vec3 pos, boolean thunder, RandomSource rng, long now) {
        double[] dir = velocity(rng);
        double speed = Math.hypot(dir[0], dir[1]);
        float radius = radius(thunder, rng) * 1.2f;
        int grow = 1200, fade = 2400;
        // Starting at pos minus velocity times grow makes centerX(now) equal pos.x, and at now
        // strength has reached 1.
        long born = now - grow; // grown by now, and over pos at this moment
        // It lives long enough to cross 2.5 radii, then fades out.
        long end = now + (long) (radius * 2.5 / speed) + fade;
        add(new Storm(nextId++, pos.x - dir[0] * grow, pos.z - dir[1] * grow,
                (float) dir[0], (float) dir[1], born, end, grow, fade, radius, thunder ? 1.0f : 0.0f));
    }

    private static double[] velocity(RandomSource rng) {
        // The angle is the configured direction ± 25 degrees. 0 degrees heads toward -z and 90
        // toward +x.
        double angle = Math.toRadians(StormConfig.direction() + (rng.nextDouble() - 0.5) * 50.0);
        // Speed is divided by 20 ticks to give blocks per tick, then varied by ±20%.
        double speed = StormConfig.speed() / 20.0 * (0.8 + 0.4 * rng.nextDouble());
        return new double[] {Math.sin(angle) * speed, -Math.cos(angle) * speed};
    }

    private static float radius(boolean thunder, RandomSource rng) {
        // Thunder storms have a radius of 350..600 and rain storms 250..450, before size scaling.
        double r = thunder ? 350.0 + 250.0 * rng.nextDouble() : 250.0 + 200.0 * rng.nextDouble();
        return (float) (r * StormConfig.size());
    }

    void add(Storm s) {
        storms.add(s);
        changed();
    }

    void changed() {
        changed = true;
        setDirty();
    }

    private static boolean farFromAll(Storm s, List<ServerPlayer> players, long now) {
        double x = s.centerX(now), z = s.centerZ(now);
        for (ServerPlayer p : players) {
            double dx = x - p.getX();
            double dz = z - p.getZ();
            if (dx * dx + dz * dz < FORGET * FORGET) {
                return false;
            }
        }
        return true;
    }

    public enum Command { CLEAR, RAIN, THUNDER }

    /**
     * The weather command on local storms: CLEAR ends the storms near the
     * target places, RAIN and THUNDER form a storm over each of them.
     **/
    public static void weatherCommand(CommandSourceStack source, Command command) {
        ServerLevel level = source.getServer().overworld();
        if (!Storms.local(level)) {
            return;
        }
        StormManager m = StormManager.get(level);
        long now = level.getGameTime();

        // The source's position in the overworld, otherwise every overworld player.
        List<Vec3> places = new ArrayList<>();
        // A source in the overworld uses only its own position; otherwise every overworld player
        // is a target.
        if (source.getLevel() == level) {
            places.add(source.getPosition());
        } else {
            for (ServerPlayer player : level.players()) {
                places.add(player.position());
            }
        }

        if (command == Command.CLEAR) {
            // Only the storms over those places:
            for (int i = 0; i < m.storms.size(); i++) {
                Storm storm = m.storms.get(i);
                for (Vec3 place : places) {
                    double dx = storm.centerX(now) - place.x;
                    double dz = storm.centerZ(now) - place.z;
                    if (dx * dx + dz * dz < 6000.0 * 6000.0) {
                        // Ends within 1200 ticks, fading out over at most that time.
                        m.storms.set(i, storm.endingBy(now + 1200, 1200));
                        m.changed();
                        break;
                    }
                }
            }
            return;
        }
        // One storm per place; MAX_STORMS is not applied here.
        for (Vec3 place : places) {
            m.formOver(place, command == Command.THUNDER, level.getRandom(), now);
        }
    }

    /** Sends the current overworld storms to one player. */
    static void sendTo(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        if (Storms.local(overworld)) {
            send(player, StormManager.get(overworld).payload());
        }
    }

    private static StormManager load(CompoundTag tag, HolderLookup.Provider registries) {
        StormManager m = new StormManager();
        // A missing nextId reads as 0 and is raised to 1.
        m.nextId = Math.max(1, tag.getInt("nextId"));
        ListTag list = tag.getList("storms", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            m.storms.add(Storm.load(list.getCompound(i)));
        }
        return m;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("nextId", nextId);
        ListTag list = new ListTag();
        for (Storm s : storms) {
            list.add(s.save());
        }
        tag.put("storms", list);
        return tag;
    }

    /** Only the overworld has storms. */
    static boolean hasWeather(Level level) {
        return level.dimension() == Level.OVERWORLD;
    }

}
