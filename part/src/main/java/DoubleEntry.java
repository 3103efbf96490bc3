/**
 * Writes a double constant as tag byte 6, followed by its high and low 32-bit halves.
 */
final class DoubleEntry extends PoolEntry {

    private int high, low;

    public final void write(ClassFileRemapper d) {
        d.writeByte(6);
        d.writeInt(high);
        d.writeInt(low);
    }

    DoubleEntry(int h, int l) {
        // Constructor
        high = h;
        low = l;
    }
}
