// Stand-in for Minecraft's GameRules: the boolean rules the mod reads.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public record Key(String name, boolean defaultValue) {}

    public static final Key RULE_DOFIRETICK = new Key("doFireTick", true);

    private final Map<Key, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key key) { return values.getOrDefault(key, key.defaultValue()); }

    /**
     * Minecraft has no such setter; it changes a rule through getRule(key).
     */
    public void setBoolean(Key key, boolean value) { values.put(key, value); }
}
