/**
 * Stores one attribute's name index, length and raw bytes, and writes them as a short, an int,
 * then the bytes.
 */
public final class AttributeInfo {

	private int nameIndex;
	private int length;
	private byte[] info;

	public final void write(ClassFileRemapper d) {
		d.writeShort(nameIndex);
		d.writeInt(length);
		d.writeBytes(info);
	}

	AttributeInfo(int nameIndex, int length, byte[] info) {
		this.nameIndex = nameIndex;
		this.length = length;
		this.info = info;
	}
	
}
