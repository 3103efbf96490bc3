/**
 * Writes a long constant as tag byte 5, followed by its high and low 32-bit halves.
 */
final class LongEntry extends PoolEntry {

    private int high, low;

    LongEntry(int h, int l) {
        // Constructor
        high = h;
        low = l;
    }

    final void write(ClassFileRemapper d) {
        d.writeByte(5);
        d.writeInt(high);
        d.writeInt(low);
    }
}
