/**
 * Constant-pool field reference: writes tag 9, then the pool indexes of its class and of its
 * name-and-type, two bytes each.
 */
final class FieldRefEntry extends PoolEntry {

    private int classIndex;
    int mNameAndType;

    FieldRefEntry(int c, int n) {
        // Constructor
        classIndex = c;
        mNameAndType = n;
    }

    final void write(ClassFileRemapper d) {
        d.writeByte(9);
        d.writeShort(classIndex);
        d.writeShort(mNameAndType);
    }
}
