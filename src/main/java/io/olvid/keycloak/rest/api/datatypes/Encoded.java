package io.olvid.keycloak.rest.api.datatypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Type-length-value encoding: one type byte (0 bytes, 1 string, 2 list), the value's length on
 * four bytes big-endian, then the value. A list's value is its items' encodings in order.
 */
public class Encoded {
    private static final byte TYPE_BYTES = 0;
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_LIST = 2;

    private final byte[] bytes;

    private Encoded(byte type, byte[] value) {
        this.bytes = ByteBuffer.allocate(5 + value.length).put(type).putInt(value.length).put(value).array();
    }

    public static Encoded of(byte[] value) {
        return new Encoded(TYPE_BYTES, value);
    }

    public static Encoded of(String value) {
        return new Encoded(TYPE_STRING, value.getBytes(StandardCharsets.UTF_8));
    }

    public static Encoded of(Encoded... items) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (Encoded item : items) {
            baos.writeBytes(item.bytes);
        }
        return new Encoded(TYPE_LIST, baos.toByteArray());
    }

    public byte[] getBytes() {
        return bytes;
    }
}
