/**
 * Reads integers from an in-memory byte array at a cursor that each read or skip advances, so
 * big-endian and little-endian reads can be mixed over the same data. Reading past the end of data
 * throws ArrayIndexOutOfBoundsException from the array access.
 */
public final class ByteReader {
    private int position = 0;
    public byte[] data;

    public final void setPosition(int position) {
        this.position = position;
    }

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public final int getPosition() {
        return this.position;
    }

    // Always copies to the start of the target array; the second argument is not used.
    public final void readBytes(byte[] array, int n, int length) {
        System.arraycopy(this.data, this.position, array, 0, length);
        this.position += length;
    }

    public final long skip(long n) {
        this.position = (int)(this.position + n);
        return n;
    }

    // Big-endian 32-bit value.
    public final int readInt() {
        // Bytes 01 02 03 04 give 0x01020304; masking each byte with 0xFF stops sign extension.
        return (this.data[this.position++] & 0xFF) << 24 | (this.data[this.position++] & 0xFF) << 16 | (this.data[this.position++] & 0xFF) << 8 | (this.data[this.position++] & 0xFF) << 0;
    }

    // Little-endian unsigned 16-bit value.
    public final int readShort() {
        // Bytes 34 12 give 0x1234, so the result always lies in 0 to 65535.
        return (this.data[this.position++] & 0xFF) << 0 | (this.data[this.position++] & 0xFF) << 8;
    }

    public final int readIntLE() {
        // Bytes 01 00 00 80 give 0x80000001, a negative int.
        return (this.data[this.position++] & 0xFF) << 0 | (this.data[this.position++] & 0xFF) << 8 | (this.data[this.position++] & 0xFF) << 16 | (this.data[this.position++] & 0xFF) << 24;
    }
}
