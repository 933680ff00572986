/*
 * Packs a subclass's fields into and out of the byte layout described below, using reflection.
 * toBinary and fromBinary both resolve the member names to fields on every call through fields and
 * findField, then size each field with sizeOf, so the order of getDeclaredMemberNames is the wire
 * order. Subclasses keep fixed-length byte[] members and fill them through setBytes, which never
 * replaces the array, so the sizes stay constant; clone gives the copy its own arrays.
 */
package com.landicorp.android.eptapi.utils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A C struct laid out as the terminal's native side sees it: the fields named by
 * getDeclaredMemberNames, in that order, little-endian with no padding. byte and char take one
 * byte, short two, int four, and a byte[] its own fixed length.
 */
public abstract class CStruct implements BinaryData, Cloneable {

    protected abstract String[] getDeclaredMemberNames();

    /**
     * Copies src into the fixed array dst, truncating a longer src and zero-filling the rest.
     */
    protected static void setBytes(byte[] dst, byte[] src) {
        // Example with a 4-byte dst: src 01 02 gives 01 02 00 00, a 6-byte src keeps its first 4
        // bytes, and null gives all zeros.
        int len = src == null ? 0 : Math.min(src.length, dst.length);
        if (len > 0) {
            System.arraycopy(src, 0, dst, 0, len);
        }
        Arrays.fill(dst, len, dst.length, (byte) 0);
    }

    @Override
    public byte[] toBinary() {
        Field[] fields = fields();
        int size = 0;
        // Sizing first sends an unsupported member type to sizeOf's exception before anything is
        // written. Example: TransactionData sums to 1+1+8+2+5+2+6+4+2+1+16 = 48 bytes.
        for (Field field : fields) {
            size += sizeOf(field);
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        try {
            for (Field field : fields) {
                Class<?> type = field.getType();
                if (type == byte.class) {
                    buffer.put(field.getByte(this));
                } else if (type == char.class) {
                    // Only a char's low byte is kept; fromBinary reads it back as 0..255.
                    buffer.put((byte) field.getChar(this));
                } else if (type == short.class) {
                    buffer.putShort(field.getShort(this));
                } else if (type == int.class) {
                    // Little-endian: 0x12345678 is written as 78 56 34 12.
                    buffer.putInt(field.getInt(this));
                } else {
                    // Reaching here means sizeOf already accepted the member as byte[].
                    buffer.put((byte[]) field.get(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return buffer.array();
    }

    /**
     * Fills the fields in order and stops where the data ends; a byte[] field keeps its length.
     */
    @Override
    public void fromBinary(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            for (Field field : fields()) {
                int size = sizeOf(field);
                Class<?> type = field.getType();
                if (type == byte[].class) {
                    byte[] array = (byte[]) field.get(this);
                    // A short tail fills only the start of the array and leaves the rest as it
                    // was; this branch needs no remaining-size check.
                    buffer.get(array, 0, Math.min(size, buffer.remaining()));
                } else if (buffer.remaining() < size) {
                    // A scalar that does not fit whole stays unchanged, along with every later
                    // member. Example: {byte a; int b;} from 3 bytes sets a, then 2 < 4 stops
                    // before b. Bytes beyond the struct are ignored.
                    break;
                } else if (type == byte.class) {
                    field.setByte(this, buffer.get());
                } else if (type == char.class) {
                    field.setChar(this, (char) (buffer.get() & 0xFF));
                } else if (type == short.class) {
                    field.setShort(this, buffer.getShort());
                } else {
                    field.setInt(this, buffer.getInt());
                }
                if (!buffer.hasRemaining()) {
                    break;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A copy with its own byte[] members, so that filling one leaves the other unchanged.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies references, so without the loop both objects would share and fill the
        // same byte[] members.
        CStruct copy = (CStruct) super.clone();
        try {
            for (Field field : fields()) {
                if (field.getType() == byte[].class) {
                    field.set(copy, ((byte[]) field.get(this)).clone());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }

    private Field[] fields() {
        String[] names = getDeclaredMemberNames();
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = findField(names[i]);
        }
        return fields;
    }

    private Field findField(String name) {
        // Walks from the runtime class up to, but not into, CStruct, so members declared by an
        // intermediate superclass are found too; setAccessible lets private ones be read and
        // written.
        for (Class<?> cls = getClass(); cls != CStruct.class; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalStateException("no member " + name + " in " + getClass().getName());
    }

    private int sizeOf(Field field) {
        Class<?> type = field.getType();
        if (type == byte.class || type == char.class) {
            return 1;
        } else if (type == short.class) {
            return 2;
        } else if (type == int.class) {
            return 4;
        } else if (type == byte[].class) {
            try {
                return ((byte[]) field.get(this)).length;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // long, String and any other type are refused, which stops toBinary before writing and
        // fromBinary at that member, after the earlier ones are filled.
        throw new IllegalStateException("unsupported member type " + type + " of " + field.getName());
    }
}
