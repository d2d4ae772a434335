package com.welrinor.weather;

import com.welrinor.config.StormConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LightningBolt;
import net.neoforged.fml.ModList;

/**
 * Sends some lightning bolts onto Sable ships under the storm.
 */
public final class ShipStrikes {

    /**
     * Checked once, when the class loads.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");

    private ShipStrikes() {
    }

    /** With the configured chance, moves this bolt onto a nearby ship, if one is found. */
    public static void onStrike(ServerLevel level, LightningBolt bolt) {
        // nextDouble is in [0, 1): a chance of 0 never moves a bolt, and a chance of 1 or more
        // always tries.
        if (!SABLE || level.getRandom().nextDouble() >= StormConfig.shipStrikeChance()) {
            return;
        }
        SableShips.strike(level, bolt, StormConfig.cloudTop());
    }
}
