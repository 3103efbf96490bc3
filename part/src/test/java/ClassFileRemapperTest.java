/*
 * Patches sample class files from test resources with ClassFileRemapper and loads each result in
 * its own class loader. It checks, by reflection or by searching the bytes, where MIDP types and
 * members now point at libo. patch uses the same call order as Remap: the caller reads the magic
 * number, then read, remapMembers, and write with the remapper as its own output. load defines the
 * bytes under the sample's name and links them, so the JVM verifies the patched code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ClassFileRemapperTest {

	// patches a class file the way a caller of the library does
	static byte[] patch(String name) throws IOException {
		DataInputStream in = new DataInputStream(ClassFileRemapperTest.class.getResourceAsStream(name + ".class"));
		// The remapper starts reading after the magic number, so the caller has to consume it
		// first.
		assertEquals(0xCAFEBABE, in.readInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ClassFileRemapper remapper = new ClassFileRemapper(out);
		remapper.read(in);
		remapper.remapMembers(in);
		remapper.write(remapper);
		return out.toByteArray();
	}

	// defines the patched class beside libo and MIDP, and links it
	static Class<?> load(final String name, final byte[] bytes) {
		Class<?> c = new ClassLoader(ClassFileRemapperTest.class.getClassLoader()) {
			// The field initializer defines the class while the loader is being built. Every other
			// name goes to the test's loader, so libo and MIDP come from the class path.
			Class<?> patched = defineClass(name, bytes, 0, bytes.length);

			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				return n.equals(name) ? patched : super.loadClass(n, resolve);
			}
		}.patched;
		c.getDeclaredMethods(); // links, so the verifier checks the patched code
		return c;
	}

	@Test
	public void canvasSubclassRunsOnPanelWithRenamedHandlers() throws Exception {
		Class<?> c = load("SampleCanvas", patch("SampleCanvas"));
		assertEquals(libo.Panel.class, c.getSuperclass());
		assertEquals(void.class, c.getDeclaredMethod("draw", Graphics.class).getReturnType());
		c.getDeclaredMethod("DOWN", int.class);
		c.getDeclaredMethod("UP", int.class);
		for (Method m : c.getDeclaredMethods()) {
			// Handlers of the old names must be gone, renamed to draw, DOWN and UP.
			assertFalse(m.getName(), m.getName().matches("paint|keyPressed|keyReleased"));
		}
	}

	@Test
	public void midletSubclassCallsQlatformRequestAndKeepsGetDisplay() throws Exception {
		byte[] bytes = patch("SampleMIDlet");
		// ISO-8859-1 maps each byte to one char, so names in the constant pool can be searched as
		// text.
		String pool = new String(bytes, "ISO-8859-1");
		assertTrue(pool.contains("qlatformRequest"));
		assertFalse(pool.contains("platformRequest"));
		// The getDisplay descriptor still names the javax MIDlet, so this reference is kept as it
		// was.
		assertTrue(pool.contains("(Ljavax/microedition/midlet/MIDlet;)Ljavax/microedition/lcdui/Display;"));
		assertEquals(libo.MIDlet.class, load("SampleMIDlet", bytes).getSuperclass());
	}

	@Test
	public void fieldArrayAndDescriptorTypesFollow() throws Exception {
		Class<?> c = load("SampleCanvas", patch("SampleCanvas"));
		assertEquals(libo.TextBox.class, c.getDeclaredField("box").getType());
		assertEquals(libo.GamePanel[][].class, c.getDeclaredField("layers").getType());
		// The array dimensions stay the same while the element type becomes libo's.
		assertEquals(libo.Panel[][].class, c.getDeclaredMethod("grid").getReturnType());
		Method layer = c.getDeclaredMethod("layer", libo.TextBox.class, int.class);
		assertEquals(libo.GamePanel.class, layer.getReturnType());
	}

	@Test
	public void longsAndDoublesTakeTwoSlots() throws Exception {
		// A long or a double fills two pool slots, so the string after them is only found if the
		// placeholder slot was kept.
		Class<?> c = load("SampleConstants", patch("SampleConstants"));
		assertEquals(1234567890123L, c.getDeclaredField("ticks").getLong(null));
		assertEquals(2.5e300, c.getDeclaredField("speed").getDouble(null), 0);
		assertEquals("after the wide constants", c.getDeclaredField("name").get(null));
	}
}
