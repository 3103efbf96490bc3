/**
 * Pool entry for one int, written as tag byte 3 then the value via writeInt.
 */
final class IntValueRecord extends PoolEntry {
    private int value;

    IntValueRecord(int value) {
        this.value = value;
    }

    @Override
    public final void write(ClassFileRemapper remapper) {
        remapper.writeByte(3);
        remapper.writeInt(this.value);
    }
}
