// Stand-in for Minecraft's LivingEntity: an entity with status effects.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Set<MobEffect> effects = new HashSet<>();

    public LivingEntity(Level level) {
        super(level);
    }

    public boolean hasEffect(MobEffect effect) { return effects.contains(effect); }
    /**
     * Effects here have no duration and never wear off, unlike Minecraft's timed
     * MobEffectInstance.
     */
    public void addEffect(MobEffect effect) { effects.add(effect); }
    public void removeEffect(MobEffect effect) { effects.remove(effect); }
}
