// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /**
     * Lacks Minecraft's other values, such as TOO_FAR_AWAY and OBSTRUCTED.
     */
    public enum BedSleepingProblem { NOT_POSSIBLE_NOW, NOT_SAFE }

    private boolean spectator;

    public Player(Level level) {
        super(level);
    }

    public boolean isSpectator() { return spectator; }
    public void setSpectator(boolean spectator) { this.spectator = spectator; }
}
