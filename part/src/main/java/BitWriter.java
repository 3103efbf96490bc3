import java.io.ByteArrayOutputStream;

// Writes bits into a byte array, each byte's least significant bit first.

public final class BitWriter {

    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int buffer;
    private int bitCount;

    // Appends the low count bits of bits, bit 0 first.
    public final void writeBits(int bits, int count) {
        // The mask keeps the low count bits; with up to 7 bits pending, count must stay at most 24
        // for the buffer to fit in an int.
        buffer |= (bits & (1 << count) - 1) << bitCount;
        bitCount += count;
        // Every full byte is sent at once, so at most 7 bits wait in buffer.
        while (bitCount >= 8) {
            output.write(buffer);
            buffer >>>= 8;
            bitCount -= 8;
        }
    }

    // The code as writeBits sends it: a left-aligned 16-bit code, reversed.
    public static short toCode(int code) {
        return (short) BitUtil.reverseBits(code);
    }

    // The bytes written so far, the last partial byte included.
    public final byte[] toByteArray() {
        byte[] written = output.toByteArray();
        if (bitCount == 0) {
            return written;
        }
        byte[] bytes = new byte[written.length + 1];
        System.arraycopy(written, 0, bytes, 0, written.length);
        // Pending bits sit in the low bits; the unused high bits are zero.
        bytes[written.length] = (byte) buffer;
        return bytes;
    }
}
