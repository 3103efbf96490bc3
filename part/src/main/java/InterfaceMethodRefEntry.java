/**
 * Writes an interface method reference as tag byte 11, then the class index and the name-and-type
 * index as shorts.
 */
final class InterfaceMethodRefEntry extends PoolEntry {
	private int classIndex;
	private int nameAndTypeIndex;

	final void write(ClassFileRemapper d) {
		 d.writeByte(11);
	     d.writeShort(classIndex);
	     d.writeShort(nameAndTypeIndex);
	}

	InterfaceMethodRefEntry(int c, int n)
	{
		// Constructor
		classIndex = c;
		nameAndTypeIndex = n;
	}
}
