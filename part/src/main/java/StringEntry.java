/**
 * Writes a string constant as tag byte 8, followed by the short index of its text entry.
 */
final class StringEntry extends PoolEntry
{
    private int stringIndex;
    
    final void write(ClassFileRemapper d)
    {
        d.writeByte(8);
        d.writeShort(stringIndex);
    }
    
    StringEntry(int index)
    {
        // Constructor
        stringIndex = index;
    }
}
