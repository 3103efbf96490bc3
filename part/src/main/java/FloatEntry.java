/**
 * Writes a float constant as tag byte 4, followed by its raw 32-bit pattern.
 */
final class FloatEntry extends PoolEntry {

    private int bits;

    FloatEntry(int f) {
        // Constructor
        bits = f;
    }

    public final void write(ClassFileRemapper d) {
        d.writeByte(4);
        d.writeInt(bits);
    }
}
