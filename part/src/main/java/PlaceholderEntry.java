// Fills constant pool slot 0 and the second slot of a long or a double.
final class PlaceholderEntry extends PoolEntry {

    /**
     * One shared instance fills every placeholder slot.
     */
    static final PlaceholderEntry instance = new PlaceholderEntry();

    final void write(ClassFileRemapper d) {
        // takes a slot in the pool, but has no bytes of its own
    }
}
