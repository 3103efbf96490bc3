/*
 * Checks that EntryPath turns backslashes into slashes both when built and when its bytes are
 * replaced, and that a trailing slash marks a directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntryPathTest {

	@Test
	public void backSlashesBecomeSlashes() {
		EntryPath path = new EntryPath("META-INF\\res\\");
		assertEquals("META-INF/res/", path.toString());
		assertTrue(path.isDirectory());
		path.setBytes("res\\icon.png".getBytes());
		assertEquals("res/icon.png", new String(path.getBytes()));
		assertEquals("res/icon.png", path.toString());
		// length follows the replaced bytes: "res/icon.png" is 12 bytes.
		assertEquals(12, path.length);
		assertFalse(path.isDirectory());
	}
}
