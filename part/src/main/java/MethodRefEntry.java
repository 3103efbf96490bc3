/**
 * Writes a method reference as tag byte 10, then the class index and the name-and-type index as
 * shorts.
 */
final class MethodRefEntry extends PoolEntry {

        private int classIndex;
        int nameAndTypeIndex;

        MethodRefEntry(int c, int n) {
                // Constructor
                classIndex = c;
                nameAndTypeIndex = n;
        }

        final void write(ClassFileRemapper d) {
                d.writeByte(10);
                d.writeShort(classIndex);
                d.writeShort(nameAndTypeIndex);
        }
}
