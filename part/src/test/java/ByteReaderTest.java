/*
 * Checks ByteReader over 15 bytes: little-endian and big-endian reads, the count skip returns,
 * readBytes into an offset, and seeking back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteReaderTest {

	@Test
	public void readsBothByteOrdersBytesAndSkips() {
		ByteReader reader = new ByteReader(new byte[] { 0x50, 0x4b, 0x03, 0x04, (byte) 0xfe, (byte) 0xff, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		// Read little-endian, 0x50, 0x4b, 0x03, 0x04 give 0x04034b50.
		assertEquals(0x04034b50, reader.readIntLE());
		assertEquals(0xfffe, reader.readShort());
		assertEquals(0x01020304, reader.readInt());
		assertEquals(2, reader.skip(2));
		byte[] two = new byte[3];
		reader.readBytes(two, 1, 2);
		assertArrayEquals(new byte[] { 7, 8, 0 }, two);
		// Reads of 4, 2 and 4 bytes, 2 skipped and 2 copied add up to position 14.
		assertEquals(14, reader.getPosition());
		reader.setPosition(4);
		assertEquals(0xfffe, reader.readShort());
	}
}
