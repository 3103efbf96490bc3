public final class BitUtil {

    // Reverses the 16 bits of a left-aligned code, so that its first bit
    // becomes bit 0: the order in which a BitReader hands the bits out.
    public static int reverseBits(int code) {
        // For example 0x8000 becomes 0x0001.
        int reversed = 0;
        for (int i = 0; i < 16; i++) {
            reversed = reversed << 1 | code & 1;
            code >>= 1;
        }
        return reversed;
    }
}
