/**
 * Constant-pool class entry: writes tag 7, then its name's pool index as two bytes.
 */
final class ClassRefEntry extends PoolEntry {

    int mName;

    ClassRefEntry(int n) {
        // Constructor
        mName = n;
    }

    final void write(ClassFileRemapper d) {
        d.writeByte(7);
        d.writeShort(mName);
    }
}
