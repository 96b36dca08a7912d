/*
 * An archive holds either an object or bytes and fills in the other side lazily. encodeObject runs
 * the recursive write and caches the bytes, and decodeObject runs the recursive read and caches
 * the object. The type tag is one byte. Strings, byte arrays, maps and lists carry a four-byte
 * big-endian length or count before their contents. Every length is checked against the bytes
 * left, and leftover bytes make the whole decode fail.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Turns a tree of values (maps, lists, strings, numbers, booleans, dates, bytes) into bytes and
 * back. Each value is written as its type tag (the MRGSArchiveType ordinal) followed by its data,
 * so the constant order must never change. Maps come back as MRGSMap and lists as MRGSList; an int
 * comes back as Integer and a long as Long.
 */
public final class MRGSArchive {

    /**
     * The tag on disk is the constant's ordinal, so dataTypeLong is 0 and dataTypeInt is 4. A
     * constant inserted before an existing one changes that one's tag in every stored archive.
     */
    public enum MRGSArchiveType {
        dataTypeLong,
        dataTypeDouble,
        dataTypeFalse,
        dataTypeTrue,
        dataTypeInt,
        dataTypeNSArray,
        dataTypeNSDate,
        dataTypeNSDictionary,
        dataTypeNSString,
        dataTypeBytes,
        dataTypeCharacter,
        dataTypeNSNull,
        /**
         * A value of a type the archive can't hold; it is written as this tag alone and reads
         * back as null.
         */
        dataTypeUndefined
    }

    /**
     * Set by archiveWithObject, or filled in by a successful decodeObject. Once it is non-null,
     * decodeObject returns it without reading the data again.
     */
    @Nullable
    private Object object;
    /**
     * Set by archiveWithData or cached by the first encodeObject, so later changes to the archived
     * object are not written again.
     */
    @Nullable
    private byte[] data;

    private MRGSArchive() {
    }

    @NonNull
    public static MRGSArchive archiveWithObject(@Nullable Object object) {
        MRGSArchive archive = new MRGSArchive();
        archive.object = object;
        return archive;
    }

    @NonNull
    public static MRGSArchive archiveWithData(@Nullable byte[] data) {
        MRGSArchive archive = new MRGSArchive();
        archive.data = data;
        return archive;
    }

    /**
     * Null for null or unreadable data.
     */
    @Nullable
    public static Object unarchiveObjectWithData(@Nullable byte[] data) {
        return archiveWithData(data).decodeObject();
    }

    /**
     * The archived object as bytes; for an archive made from data, that data.
     */
    @NonNull
    public byte[] encodeObject() {
        // A null object, including one from archiveWithData(null), still encodes, as the single
        // null tag byte.
        if (data == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                write(out, object);
            } catch (IOException e) {
                // Writing to memory does not fail.
                throw new IllegalStateException(e);
            }
            data = bytes.toByteArray();
        }
        // The cached array itself is returned, not a copy, so every caller shares it.
        return data;
    }

    /**
     * The object read from the data; null when there is no data or it is not a whole archive.
     */
    @Nullable
    public Object decodeObject() {
        // A decoded null looks the same as one never decoded, so data holding only the null tag is
        // read again on each call.
        if (object == null && data != null) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                Object result = read(in);
                // Any byte left over, as when two archives are joined, rejects the whole decode
                // instead of returning the first value.
                if (in.read() != -1) {
                    throw new IOException("Trailing bytes after archive");
                }
                object = result;
            } catch (IOException | RuntimeException e) {
                MRGSLog.d("MRGSArchive couldn't decode data: " + e);
                return null;
            }
        }
        return object;
    }

    private static void write(@NonNull DataOutputStream out, @Nullable Object value) throws IOException {
        if (value == null) {
            writeType(out, MRGSArchiveType.dataTypeNSNull);
        } else if (value instanceof Boolean) {
            writeType(out, (Boolean) value ? MRGSArchiveType.dataTypeTrue : MRGSArchiveType.dataTypeFalse);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            writeType(out, MRGSArchiveType.dataTypeInt);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            writeType(out, MRGSArchiveType.dataTypeLong);
            out.writeLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            writeType(out, MRGSArchiveType.dataTypeDouble);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            writeType(out, MRGSArchiveType.dataTypeNSString);
            writeString(out, (String) value);
        } else if (value instanceof Character) {
            writeType(out, MRGSArchiveType.dataTypeCharacter);
            out.writeChar((Character) value);
        } else if (value instanceof Date) {
            writeType(out, MRGSArchiveType.dataTypeNSDate);
            out.writeLong(((Date) value).getTime());
        } else if (value instanceof byte[]) {
            writeType(out, MRGSArchiveType.dataTypeBytes);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            writeType(out, MRGSArchiveType.dataTypeNSDictionary);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys go through String.valueOf, so an Integer key 1 reads back as "1" and a null
                // key as "null".
                writeString(out, String.valueOf(entry.getKey()));
                write(out, entry.getValue());
            }
        } else if (value instanceof Collection || value instanceof Object[]) {
            // A collection is written in its iteration order. A primitive array other than byte[]
            // is not an Object[], so it falls through to undefined.
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value;
            writeType(out, MRGSArchiveType.dataTypeNSArray);
            out.writeInt(items.length);
            for (Object item : items) {
                write(out, item);
            }
        } else {
            // Only the tag is written, so the values after it stay aligned while this one is lost.
            MRGSLog.d("MRGSArchive can't archive " + value.getClass().getName() + ", it is stored as undefined");
            writeType(out, MRGSArchiveType.dataTypeUndefined);
        }
    }

    @Nullable
    private static Object read(@NonNull DataInputStream in) throws IOException {
        // The tag is read unsigned, from 0 to 255. Any value from 13 up names no constant and
        // fails the decode.
        int tag = in.readUnsignedByte();
        MRGSArchiveType[] types = MRGSArchiveType.values();
        if (tag >= types.length) {
            throw new IOException("Unknown archive type " + tag);
        }
        switch (types[tag]) {
            case dataTypeLong:
                return in.readLong();
            case dataTypeDouble:
                return in.readDouble();
            case dataTypeFalse:
                return Boolean.FALSE;
            case dataTypeTrue:
                return Boolean.TRUE;
            case dataTypeInt:
                return in.readInt();
            case dataTypeNSArray: {
                // An element that runs past the end throws EOFException, an IOException, which
                // decodeObject turns into null.
                int size = readSize(in);
                MRGSList list = new MRGSList();
                for (int i = 0; i < size; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case dataTypeNSDate:
                return new Date(in.readLong());
            case dataTypeNSDictionary: {
                int size = readSize(in);
                MRGSMap map = new MRGSMap();
                for (int i = 0; i < size; i++) {
                    String key = readString(in);
                    map.put(key, read(in));
                }
                return map;
            }
            case dataTypeNSString:
                return readString(in);
            case dataTypeBytes: {
                byte[] bytes = new byte[readSize(in)];
                in.readFully(bytes);
                return bytes;
            }
            case dataTypeCharacter:
                return in.readChar();
            case dataTypeNSNull:
            case dataTypeUndefined:
            default:
                return null;
        }
    }

    private static void writeType(@NonNull DataOutputStream out, @NonNull MRGSArchiveType type) throws IOException {
        out.writeByte(type.ordinal());
    }

    private static void writeString(@NonNull DataOutputStream out, @NonNull String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars: "é" is written as length 2 followed by two
        // bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @NonNull
    private static String readString(@NonNull DataInputStream in) throws IOException {
        byte[] bytes = new byte[readSize(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A size can't exceed the bytes left, so corrupt data fails here instead of allocating a huge
     * array.
     */
    private static int readSize(@NonNull DataInputStream in) throws IOException {
        int size = in.readInt();
        // available() gives the number of unread bytes in the in-memory stream. For lists and maps
        // the size counts elements, and each element takes at least one byte, so the bound still
        // holds.
        if (size < 0 || size > in.available()) {
            throw new IOException("Invalid archive size " + size);
        }
        return size;
    }
}
