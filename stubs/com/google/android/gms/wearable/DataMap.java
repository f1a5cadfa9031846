// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A data item's keys and values (the types the programs put: String, int, boolean, Asset), written
// to bytes (assets inline) to be carried over the loopback link and read back on the other side.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes only String, int, boolean and Asset values, where the library's DataMap also holds longs,
 * floats, doubles, byte arrays, lists and nested DataMaps.
 */
public class DataMap {
    /**
     * These tags and the layout toByteArray writes are this stub's own byte format, not the
     * library's, so such bytes read back only through fromByteArray here.
     */
    private static final byte NULL = 0, STRING = 1, INT = 2, BOOLEAN = 3, ASSET = 4;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataMap() {}

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    /** null when absent or not a String. */
    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** 0 when absent or not an int. */
    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** false when absent or not a boolean. */
    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    /** null when absent, put as null, or not an asset. */
    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(values.size());
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                writeBlob(out, entry.getKey().getBytes(StandardCharsets.UTF_8));
                Object value = entry.getValue();
                if (value instanceof String) {
                    out.writeByte(STRING);
                    writeBlob(out, ((String) value).getBytes(StandardCharsets.UTF_8));
                } else if (value instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Boolean) {
                    out.writeByte(BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof Asset) {
                    out.writeByte(ASSET);
                    writeBlob(out, ((Asset) value).data);
                } else {
                    out.writeByte(NULL);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = new String(readBlob(in), StandardCharsets.UTF_8);
                byte type = in.readByte();
                Object value;
                switch (type) {
                    case STRING: value = new String(readBlob(in), StandardCharsets.UTF_8); break;
                    case INT: value = in.readInt(); break;
                    case BOOLEAN: value = in.readBoolean(); break;
                    case ASSET: value = Asset.createFromBytes(readBlob(in)); break;
                    case NULL: value = null; break;
                    default: throw new IOException("unknown value type " + type);
                }
                map.values.put(key, value);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a DataMap's bytes", e);
        }
        return map;
    }

    private static void writeBlob(DataOutputStream out, byte[] blob) throws IOException {
        out.writeInt(blob.length);
        out.write(blob);
    }

    private static byte[] readBlob(DataInputStream in) throws IOException {
        byte[] blob = new byte[in.readInt()];
        in.readFully(blob);
        return blob;
    }
}
