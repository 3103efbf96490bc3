final class Utf8Entry extends PoolEntry {

    String text;							// The decoded string
    byte[] bytes; 							// Save the utf-8 encoding for the string

    final void write(ClassFileRemapper d)
    {
        d.writeByte(1);
        // The length counts stored bytes, not characters, and write never reads text, so null text
        // does no harm.
        d.writeShort(bytes.length);
        d.writeBytes(bytes);
    }

    Utf8Entry(byte [] text1)
    {
        // Constructor
        bytes = text1;
        try {
            text = new String(text1, "utf-8");
        }
        catch (Exception oops) {
            // Shouldn't occur for UTF-8!
        }
    }
}
