// Stand-in for Minecraft's NbtIo: writes and reads a compound tag as a tagged binary stream.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        writeValue(tag, data);
        data.flush();
    }

    public static CompoundTag read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        return (CompoundTag) readValue(data.readByte(), data);
    }

    /**
     * This is not the game's NBT layout: the root has no name, a compound leads with its entry
     * count instead of ending in a zero byte, and each list element carries its own type byte
     * rather than one per list.
     */
    private static void writeValue(Object v, DataOutputStream out) throws IOException {
        if (v instanceof Integer i) { out.writeByte(3); out.writeInt(i); }
        else if (v instanceof Long l) { out.writeByte(4); out.writeLong(l); }
        else if (v instanceof Float f) { out.writeByte(5); out.writeFloat(f); }
        else if (v instanceof Double d) { out.writeByte(6); out.writeDouble(d); }
        else if (v instanceof ListTag l) {
            out.writeByte(9);
            out.writeInt(l.size());
            for (Tag t : l) writeValue(t, out);
        } else if (v instanceof CompoundTag c) {
            out.writeByte(10);
            out.writeInt(c.values.size());
            for (Map.Entry<String, Object> e : c.values.entrySet()) {
                out.writeUTF(e.getKey());
                writeValue(e.getValue(), out);
            }
        } else throw new IOException("Can't write " + v);
    }

    private static Object readValue(byte type, DataInputStream in) throws IOException {
        switch (type) {
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 9: {
                ListTag l = new ListTag();
                for (int n = in.readInt(); n > 0; n--) l.add((Tag) readValue(in.readByte(), in));
                return l;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    c.values.put(key, readValue(in.readByte(), in));
                }
                return c;
            }
            default: throw new IOException("Bad tag type " + type);
        }
    }
}
