public final class AttributeInfo {

	private int nameIndex;
	private int flags;
	private byte[] info;

	public final void write(ClassFileRemapper d) {
		d.writeShort(nameIndex);
		d.writeInt(flags);
		d.writeBytes(info);
	}

	AttributeInfo(int e, int f, byte[] b) {
		nameIndex = e;
		flags = f;
		info = b;
	}
	
}
