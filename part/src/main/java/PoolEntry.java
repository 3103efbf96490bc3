/**
 * Base of the pool entries; each subclass writes its own tag byte and fields.
 */
abstract class PoolEntry
{
  abstract void write(ClassFileRemapper d);

}
