/**
 * Builds a two-level lookup table from per-symbol code lengths, then decodes one symbol at a time
 * from a BitReader. The next 9 input bits index the first 512 slots. Each slot packs symbol << 4 |
 * code length, or, for longer codes, a negative sub-table offset with that group's longest length.
 * The static block prebuilds the fixed literal/length and distance tables of deflate.
 */
public final class HuffmanTree {

    private short[] table;

    public HuffmanTree(byte[] lengths, int count) {
        build(lengths, count);
    }

    private void build(byte[] lengths, int count) {
        int[] lengthCounts = new int[16];
        int[] nextCode = new int[16];
        for (int symbol = 0; symbol < count; ++symbol) {
            byte bits;
            if ((bits = lengths[symbol]) > 0) {
                ++lengthCounts[bits];
            }
        }
        int code = 0;
        int tableSize = 512;
        for (int bits = 1; bits <= 15; ++bits) {
            nextCode[bits] = code;
            // Codes are counted left-aligned in 16 bits, so a complete set ends at exactly 65536.
            // For example, 32 five-bit distance codes give 32 << 11 = 65536.
            code += lengthCounts[bits] << 16 - bits;
            if (bits >= 10) {
                // Each 9-bit prefix first reached by codes of this length adds a sub-table of 1 <<
                // (bits - 9) slots.
                tableSize += (code & 0x1ff80) - (nextCode[bits] & 0x1ff80) >> 16 - bits;
            }
        }
        // A total other than 65536 means the lengths overfill or underfill the code space.
        if (code != 65536) {
            throw new RuntimeException();
        }
        this.table = new short[tableSize];
        int nextSubTable = 512;
        // Sub-tables for codes longer than 9 bits
        for (int bits = 15; bits >= 10; --bits) {
            int end = code & 0x1ff80;
            code -= lengthCounts[bits] << 16 - bits;
            int start = code & 0x1ff80;
            for (int prefix = start; prefix < end; prefix += 128) {
                // Walking down from 15 bits recovers each length's prefix range, and each prefix
                // slot gets a fresh sub-table offset.
                this.table[BitUtil.reverseBits(prefix)] = (short) (-nextSubTable << 4 | bits);
                nextSubTable += 1 << bits - 9;
            }
        }
        for (int symbol = 0; symbol < count; ++symbol) {
            byte bits;
            if ((bits = lengths[symbol]) != 0) {
                int symbolCode;
                int reversed = BitUtil.reverseBits(symbolCode = nextCode[bits]);
                if (bits <= 9) {
                    // A code of at most 9 bits fills every first-level slot whose low bits match
                    // the reversed code, so an 8-bit code fills 2 of the 512 slots.
                    do {
                        this.table[reversed] = (short) (symbol << 4 | bits);
                    } while ((reversed += 1 << bits) < 512);
                } else {
                    short sub = this.table[reversed & 511];
                    int end = 1 << (sub & 15);
                    int subTable = -(sub >> 4);
                    do {
                        // A longer code indexes its sub-table by the input bits above the first 9.
                        this.table[subTable | reversed >> 9] = (short) (symbol << 4 | bits);
                    } while ((reversed += 1 << bits) < end);
                }
                // This advances to the next code of the same length, in left-aligned form.
                nextCode[bits] = symbolCode + (1 << 16 - bits);
            }
        }
    }

    public final int decodeSymbol(BitReader s) {
        int bits;
        short entry;
        if ((bits = s.peekBits(9)) >= 0) {
            if ((entry = this.table[bits]) >= 0) {
                s.skipBits(entry & 15);
                return entry >> 4;
            }
            int sub = -(entry >> 4);
            int more;
            short subEntry;
            if ((more = s.peekBits(entry & 15)) >= 0) {
                subEntry = this.table[sub | more >> 9];
                s.skipBits(subEntry & 15);
                return subEntry >> 4;
            }
            // There are too few bits for the full sub-table lookup, so the buffered bits are used
            // and the entry is accepted only if its length fits.
            int avail = s.availableBits();
            int rest = s.peekBits(avail);
            if (((subEntry = this.table[sub | rest >> 9]) & 15) <= avail) {
                s.skipBits(subEntry & 15);
                return subEntry >> 4;
            }
            return -1;
        }
        // Fewer than 9 bits are buffered, so the first-level entry is accepted only if its code
        // length fits; otherwise the method returns -1.
        bits = s.availableBits();
        int more = s.peekBits(bits);
        if ((entry = this.table[more]) >= 0 && (entry & 15) <= bits) {
            s.skipBits(entry & 15);
            return entry >> 4;
        }
        return -1;
    }

    public static HuffmanTree fixedLiterals;

    public static HuffmanTree fixedDistances;

    static {
        byte[] b = new byte[288];
        int symbol;
        for (symbol = 0; symbol < 144; symbol++) {
            b[symbol] = 8;
        }
        for (; symbol < 256; symbol++) {
            b[symbol] = 9;
        }
        for (; symbol < 280; symbol++) {
            b[symbol] = 7;
        }
        for (; symbol < 288; symbol++) {
            b[symbol] = 8;
        }
        fixedLiterals = new HuffmanTree(b, 288);
        b = new byte[32];
        for (int i = 0; i < 32; i++) {
            b[i] = 5;
        }
        fixedDistances = new HuffmanTree(b, 32);
    }
}
