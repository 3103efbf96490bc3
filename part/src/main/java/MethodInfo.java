/**
 * Writes a method record: access flags, name index and descriptor index as shorts, then an
 * attribute count and each attribute in array order.
 */
final class MethodInfo {

	private int accessFlags;
	private int nameIndex;
	private int descriptorIndex;
	AttributeInfo[] attributes;

	final void write(ClassFileRemapper d) {
		d.writeShort(accessFlags);
		d.writeShort(nameIndex);
		d.writeShort(descriptorIndex);
		int i;
		// A null attributes array is written as a count of zero.
		if (attributes != null) {
			i = attributes.length;
			d.writeShort(i);
			for (int j = 0; j < i; j++) {
				attributes[j].write(d);
			}
		} else {
			d.writeShort(0);
		}
	}

	MethodInfo(int a, int n, int d) {
		accessFlags = a;
		nameIndex = n;
		descriptorIndex = d;
	}
}
