// Stand-in for the B4J ByteConverter library: hex text, strings and ints to and from bytes.
package anywheresoftware.b4a.agraham.byteconverter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HexFormat;

/**
 * Converts bytes to and from hex text, strings and int arrays; int conversions follow
 * setLittleEndian's byte order, big-endian by default.
 */
public class ByteConverter {
    ByteOrder order = ByteOrder.BIG_ENDIAN;

    public String HexFromBytes(byte[] data) {
        return HexFormat.of().formatHex(data);
    }

    public byte[] HexToBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public byte[] StringToBytes(String s, String charset) throws UnsupportedEncodingException {
        return s.getBytes(charset);
    }

    public void ArrayCopy(Object src, int srcOffset, Object dest, int destOffset, int count) {
        System.arraycopy(src, srcOffset, dest, destOffset, count);
    }

    public void setLittleEndian(boolean littleEndian) {
        order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    public byte[] IntsToBytes(int[] values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(order);
        b.asIntBuffer().put(values);
        return b.array();
    }

    public int[] IntsFromBytes(byte[] data) {
        IntBuffer b = ByteBuffer.wrap(data).order(order).asIntBuffer();
        int[] values = new int[b.remaining()];
        b.get(values);
        return values;
    }
}
