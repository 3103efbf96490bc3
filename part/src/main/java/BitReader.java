// Reads a byte array bit by bit, each byte's least significant bit first.

public final class BitReader {

    private byte[] data;
    private int position;

    public BitReader(byte[] data) {
        this.data = data;
    }

    // The next n bits, the first of them in bit 0; -1 where fewer are left.
    public final int peekBits(int n) {
        // Peeking never moves the position; only skipBits does, and without bounds checking.
        if (n > availableBits()) {
            return -1;
        }
        int bits = 0;
        for (int i = 0; i < n; i++) {
            int p = position + i;
            // Bit p lives in byte p >> 3 at bit p & 7.
            bits |= (data[p >> 3] >> (p & 7) & 1) << i;
        }
        return bits;
    }

    public final void skipBits(int n) {
        position += n;
    }

    public final int availableBits() {
        return (data.length << 3) - position;
    }
}
