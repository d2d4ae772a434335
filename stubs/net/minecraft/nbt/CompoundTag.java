// Stand-in for Minecraft's CompoundTag: named values (numbers, strings, lists and compounds).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void put(String key, Tag tag) { values.put(key, tag); }

    /** A missing or differently typed value reads as zero, as in the game. */
    public int getInt(String key) { return values.get(key) instanceof Integer v ? v : 0; }
    public long getLong(String key) { return values.get(key) instanceof Long v ? v : 0L; }
    public float getFloat(String key) { return values.get(key) instanceof Float v ? v : 0f; }
    public double getDouble(String key) { return values.get(key) instanceof Double v ? v : 0.0; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag v ? v : new CompoundTag(); }

    /** The list under the key if its elements have the given tag type, else an empty list. */
    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).getId() == type) ? l : new ListTag();
    }

    public boolean contains(String key) { return values.containsKey(key); }
}
