/*
 * Tests HuffmanTree2 as an encoder against HuffmanTree as a decoder through one shared BitWriter
 * and a BitReader over its bytes. Codes come from counted frequencies through buildTree and then
 * assignCodes, or are installed directly with setData. The tests also check the bit-length limit,
 * clear, the fixed tables and code-length runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HuffmanTreeTest {

	// writes the symbols with freshly built codes, then decodes them with a HuffmanTree
	static void assertRoundTrip(HuffmanTree2 encoder, BitWriter writer, int[] symbols) {
		for (int i = 0; i < symbols.length; i++) {
			encoder.freq[symbols[i]]++;
		}
		encoder.buildTree();
		encoder.assignCodes();
		for (int i = 0; i < symbols.length; i++) {
			encoder.writeSymbol(symbols[i]);
		}
		BitReader reader = new BitReader(writer.toByteArray());
		// The decoder gets only the code lengths, so the codes the encoder wrote must be the ones
		// those lengths alone imply.
		HuffmanTree decoder = new HuffmanTree(encoder.lengths, encoder.lengths.length);
		for (int i = 0; i < symbols.length; i++) {
			assertEquals(symbols[i], decoder.decodeSymbol(reader));
		}
		// The bits read equal the stream length minus the unread padding, and calcTotalCost must
		// match that count.
		assertEquals(encoder.calcTotalCost(), writer.toByteArray().length * 8 - reader.availableBits());
	}

	@Test
	public void encodedSymbolsDecodeBackAndCostCountsTheBits() {
		BitWriter writer = new BitWriter();
		HuffmanTree2 encoder = new HuffmanTree2(286, 257, 15, writer);
		// Both ends of the alphabet, 256 and 285, are included alongside common and single-use
		// literals.
		assertRoundTrip(encoder, writer, new int[] { 'a', 'b', 'a', 'c', 'a', 'a', 'b', 256, 'z', 'a', 285 });
	}

	@Test
	public void clearEmptiesTheTreeForTheNextBlock() {
		BitWriter writer = new BitWriter();
		HuffmanTree2 encoder = new HuffmanTree2(30, 2, 15, writer);
		encoder.freq[1] = 5; // the block before
		encoder.buildTree();
		encoder.clear();
		assertRoundTrip(encoder, writer, new int[] { 4, 5, 5 });
		assertEquals(0, encoder.lengths[1]);
	}

	@Test
	public void lengthsStayWithinMaxBitsAndStillDecode() {
		BitWriter writer = new BitWriter();
		HuffmanTree2 encoder = new HuffmanTree2(19, 4, 7, writer);
		// 2583 is the sum of the first 16 Fibonacci numbers, 1+1+2+…+987.
		int[] symbols = new int[2583]; // 16 symbols of Fibonacci frequencies need 15 bits unlimited
		int n = 0;
		// g = f + (f = g) reads the old f before assigning, so (f, g) goes (1,1), (1,2), (2,3),
		// (3,5).
		for (int s = 0, f = 1, g = 1; s < 16; s++, g = f + (f = g)) {
			for (int i = 0; i < f; i++) {
				symbols[n++] = s;
			}
		}
		assertRoundTrip(encoder, writer, symbols);
		for (int s = 0; s < 16; s++) {
			// Every used symbol must keep a nonzero length no greater than the limit of 7.
			assertTrue(encoder.lengths[s] > 0 && encoder.lengths[s] <= 7);
		}
	}

	@Test
	public void aSingleUsedSymbolGetsADecodableCode() {
		BitWriter writer = new BitWriter();
		assertRoundTrip(new HuffmanTree2(30, 2, 15, writer), writer, new int[] { 7, 7, 7 });
	}

	@Test
	public void fixedTablesDecodeDeflatesFixedCodes() {
		byte[] lengths = new byte[288];
		short[] codes = new short[288];
		// Codes are kept left-aligned in 16 bits, so adding 1 << (16 - length) steps to the next
		// code of that length. Symbol 0 is 0x3000 and symbol 1 is 0x3100.
		for (int s = 0, code = 0x30 << 8; s < 288; s++) {
			lengths[s] = (byte) (s < 144 ? 8 : s < 256 ? 9 : s < 280 ? 7 : 8);
			// Each length range restarts its codes: 144 at 0x190 in 9 bits, 256 at 0, and 280 at
			// 0xc0.
			code = s == 144 ? 0x190 << 7 : s == 256 ? 0 : s == 280 ? 0xc0 << 8 : code;
			codes[s] = BitWriter.toCode(code);
			code += 1 << 16 - lengths[s];
		}
		short[] distanceCodes = new short[30];
		byte[] distanceLengths = new byte[30];
		for (int d = 0; d < 30; d++) {
			distanceLengths[d] = 5;
			// d << 11 left-aligns the 5-bit distance code d.
			distanceCodes[d] = BitWriter.toCode(d << 11);
		}
		BitWriter writer = new BitWriter();
		HuffmanTree2 literals = new HuffmanTree2(288, 257, 15, writer);
		HuffmanTree2 distances = new HuffmanTree2(30, 1, 15, writer);
		literals.setData(codes, lengths);
		distances.setData(distanceCodes, distanceLengths);
		// The values sit at the edges of each length range of the fixed literal table.
		int[] sent = { 0, 'h', 143, 144, 255, 256, 279, 280, 287 };
		for (int i = 0; i < sent.length; i++) {
			literals.writeSymbol(sent[i]);
			distances.writeSymbol(i * 3);
		}
		BitReader reader = new BitReader(writer.toByteArray());
		for (int i = 0; i < sent.length; i++) {
			assertEquals(sent[i], HuffmanTree.fixedLiterals.decodeSymbol(reader));
			assertEquals(i * 3, HuffmanTree.fixedDistances.decodeSymbol(reader));
		}
	}

	@Test
	public void codeLengthRunsBecomeRepeatSymbolsAndReadBack() {
		BitWriter writer = new BitWriter();
		HuffmanTree2 literals = new HuffmanTree2(286, 257, 15, writer);
		HuffmanTree2 lengthCodes = new HuffmanTree2(19, 4, 7, writer);
		byte[] lengths = new byte[286];
		for (int s = 0; s < 286; s++) {
			// Runs of zero lengths (2..9, 30..199) and of repeated nonzero lengths (10..29 at 8)
			// force all three repeat symbols.
			lengths[s] = (byte) (s < 2 ? 3 : s < 10 ? 0 : s < 30 ? 8 : s < 200 ? 0 : s == 255 ? 1 : s < 260 ? 5 : 0);
		}
		literals.setData(null, lengths);
		// Only the first 260 lengths are coded, and read starts zeroed, so the tail still compares
		// equal.
		literals.symbolCount = 260;
		literals.countCodeLengths(lengthCodes);
		assertTrue(lengthCodes.freq[16] > 0 && lengthCodes.freq[17] > 0 && lengthCodes.freq[18] > 0);
		lengthCodes.buildTree();
		lengthCodes.assignCodes();
		literals.writeCodeLengths(lengthCodes);

		BitReader reader = new BitReader(writer.toByteArray());
		HuffmanTree decoder = new HuffmanTree(lengthCodes.lengths, 19);
		byte[] read = new byte[286];
		for (int n = 0; n < 260;) {
			int symbol = decoder.decodeSymbol(reader);
			if (symbol < 16) {
				read[n++] = (byte) symbol;
				continue;
			}
			// 16 takes 2 extra bits plus 3 and repeats the previous length. 17 takes 3 plus 3 and
			// 18 takes 7 plus 11, and both repeat zero.
			int[] extra = symbol == 16 ? new int[] { 2, 3 } : symbol == 17 ? new int[] { 3, 3 } : new int[] { 7, 11 };
			int count = reader.peekBits(extra[0]) + extra[1];
			reader.skipBits(extra[0]);
			byte repeated = symbol == 16 ? read[n - 1] : 0;
			while (count-- > 0) {
				read[n++] = repeated;
			}
		}
		assertArrayEquals(lengths, read);
	}
}
