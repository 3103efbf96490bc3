/**
 * Pool entry of two ints, written as tag byte 12 then first and second as shorts.
 */
final class IntPairRecord extends PoolEntry {
    int first;
    int second;

    IntPairRecord(int first, int second) {
        this.first = first;
        this.second = second;
    }

    final void write(ClassFileRemapper remapper) {
        remapper.writeByte(12);
        remapper.writeShort(this.first);
        remapper.writeShort(this.second);
    }
}
