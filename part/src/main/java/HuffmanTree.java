public final class HuffmanTree {

    private short[] table;

    public HuffmanTree(byte[] b, int n) {
        build(b, n);
    }

    private void build(byte[] b, int n) {
        int[] all = new int[16];
        int[] nc = new int[16];
        int i1;
        for (i1 = 0; i1 < n; ++i1) {
            byte b1;
            if ((b1 = b[i1]) > 0) {
                ++all[b1];
            }
        }
        int i2 = 0;
        int i = 512;
        for (i1 = 1; i1 <= 15; ++i1) {
            nc[i1] = i2;
            i2 += all[i1] << '\020' - i1;
            if (i1 >= 10) {
                i += (i2 & 0x1ff80) - (nc[i1] & 0x1ff80) >> '\020' - i1;
            }
        }
        if (i2 != 65536) {
            throw new RuntimeException();
        }
        this.table = new short[i];
        i1 = 512;
        // Sub-tables for codes longer than 9 bits
        for (int s1 = 15; s1 >= 10; --s1) {
            int s2 = i2 & 0x1ff80;
            i2 -= all[s1] << '\020' - s1;
            int s3 = i2 & 0x1ff80;
            for (int s4 = s3; s4 < s2; s4 = s4 + '\200') {
                this.table[BitUtil.reverseBits(s4)] = (short) (-i1 << 4 | s1);
                i1 += 1 << s1 - 9;
            }
        }
        for (int s1 = 0; s1 < n; ++s1) {
            byte b1;
            if ((b1 = b[s1]) != 0) {
                int i5;
                int i3 = BitUtil.reverseBits(i5 = nc[b1]);
                if (b1 <= 9) {
                    do {
                        this.table[i3] = (short) (s1 << 4 | b1);
                    } while ((i3 += 1 << b1) < 512);
                } else {
                    short sub = this.table[i3 & 511];
                    int i6 = 1 << (sub & 15);
                    int i7 = -(sub >> 4);
                    do {
                        this.table[i7 | i3 >> 9] = (short) (s1 << 4 | b1);
                    } while ((i3 += 1 << b1) < i6);
                }
                nc[b1] = i5 + (1 << '\020' - b1);
            }
        }
    }

    public final int decodeSymbol(BitReader s) {
        int bits;
        short s1;
        if ((bits = s.peekBits(9)) >= 0) {
            if ((s1 = this.table[bits]) >= 0) {
                s.skipBits(s1 & 15);
                return s1 >> 4;
            }
            int sub = -(s1 >> 4);
            int more;
            short s2;
            if ((more = s.peekBits(s1 & 15)) >= 0) {
                s2 = this.table[sub | more >> 9];
                s.skipBits(s2 & 15);
                return s2 >> 4;
            }
            int avail = s.availableBits();
            int rest = s.peekBits(avail);
            if (((s2 = this.table[sub | rest >> 9]) & 15) <= avail) {
                s.skipBits(s2 & 15);
                return s2 >> 4;
            }
            return -1;
        }
        bits = s.availableBits();
        int more = s.peekBits(bits);
        if ((s1 = this.table[more]) >= 0 && (s1 & 15) <= bits) {
            s.skipBits(s1 & 15);
            return s1 >> 4;
        }
        return -1;
    }

    public static HuffmanTree fixedLiterals;

    public static HuffmanTree fixedDistances;

    static {
        byte[] b = new byte[288];
        int i = 0;
        int b1;
        for (b1 = i; b1 < 144; b1++) {
            b[b1] = 8;
        }
        for (; b1 < 256; b1++) {
            b[b1] = 9;
        }
        for (; b1 < 280; b1++) {
            b[b1] = 7;
        }
        for (; b1 < 288; b1++) {
            b[b1] = 8;
        }
        fixedLiterals = new HuffmanTree(b, 288);
        b = new byte[32];
        for (i = 0; i < 32; i++) {
            b[i] = 5;
        }
        fixedDistances = new HuffmanTree(b, 32);
    }
}
