/*
 * Loads a class file's constant pool into entry objects and rewrites references to a fixed set of
 * MIDP classes so they name replacement classes. read must run first, positioned just after the
 * magic number; remapMembers then continues on the same stream. remapMembers edits Utf8 entries in
 * place for class references, field types and method descriptors, reads the rest of the class, and
 * renames some methods through appended Utf8 constants. write serializes everything through the
 * writeByte/writeShort/writeInt helpers of the instance it is given, whose output is the stream
 * passed to its constructor.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

//
// Reads a class file into memory, remaps references to some MIDP classes and
// methods onto their libo replacements, and writes it out again.
//

public final class ClassFileRemapper {
  /**
   * Constant pool indexes of the implemented interfaces, read by remapMembers and written back
   * unchanged.
   */
  private int interfaces[];
  private int superClass;
  private int accessFlags;
  private int thisClass;
  private int version;
  /**
   * Holds pool entries at their class-file index: slot 0 and the slot after each long or double
   * hold PlaceholderEntry.instance, so elementAt(i) matches pool index i everywhere else in the
   * class.
   */
  private Vector constants;
  /**
   * Fields share the flags, name, descriptor and attributes layout of methods, so they are kept as
   * MethodInfo.
   */
  private MethodInfo[] fields;
  private AttributeInfo[] classAttributes;
  /**
   * Maps each string appended by addNoCheckStringEntry to its pool index, letting a repeated
   * rename reuse one entry; read clears it per class.
   */
  private Hashtable constantIndexes = new Hashtable();

  // methods read and remapped by remapMembers
  private Vector methods = new Vector(100);

  private ByteArrayOutputStream output;
  /**
   * Keys and values are internal names with slashes, so a key matches a class reference directly
   * and the text between 'L' and ';' of a descriptor.
   */
  private static final Hashtable classNameMap;
  static {
    classNameMap = new Hashtable(500);

    classNameMap.put("javax/microedition/lcdui/Canvas", "libo/Panel");
    classNameMap.put("javax/microedition/midlet/MIDlet", "libo/MIDlet");
    classNameMap.put("javax/microedition/lcdui/TextBox", "libo/TextBox");
    classNameMap
        .put("javax/microedition/lcdui/game/GameCanvas", "libo/GamePanel");
  }

  public ClassFileRemapper(ByteArrayOutputStream o) {
    output = o;
  }

  public final void read(DataInputStream in) {
    try {
      constantIndexes.clear();
      int i;
      // Because write emits 0xCAFEBABE itself, the stream must already be past the magic, and this
      // int holds the minor and major version together.
      version = in.readInt();
      // The class-file count is one more than the usable entries, which is why the loop starts at
      // 1.
      int numConsts = in.readUnsignedShort();

      constants = new Vector(20 + numConsts);
      constants.addElement(PlaceholderEntry.instance);
      for (i = 1; i < numConsts; i++) {
        switch (in.read()) {
        case 1: { // UTF8
          byte str[] = new byte[in.readUnsignedShort()];
          in.readFully(str);
          constants.addElement(new Utf8Entry(str));
          break;
        }
        case 3: // int
          constants.addElement(new IntValueRecord(in.readInt()));
          break;
        case 4: // float
          constants.addElement(new FloatEntry(in.readInt()));
          break;
        case 5: // long
          constants.addElement(new LongEntry(in.readInt(), in.readInt()));
          constants.addElement(PlaceholderEntry.instance);
          i++; // Add a placeholder because a long takes two
          // constant pool slots.
          break;
        case 6: // double
          constants.addElement(new DoubleEntry(in.readInt(), in.readInt()));
          constants.addElement(PlaceholderEntry.instance);
          i++; // Add a placeholder because a double takes two
          // constant pool slots.
          break;
        case 7: // class reference
          constants.addElement(new ClassRefEntry(in.readUnsignedShort()));
          break;
        case 8: // string literal
          constants.addElement(new StringEntry(in.readUnsignedShort()));
          break;
        case 9: // field reference
          constants.addElement(new FieldRefEntry(in.readUnsignedShort(), in
              .readUnsignedShort()));
          break;
        case 10: // method reference
          constants.addElement(new MethodRefEntry(in.readUnsignedShort(), in
              .readUnsignedShort()));
          break;
        case 11: // interface method reference
          constants.addElement(new InterfaceMethodRefEntry(in
              .readUnsignedShort(), in.readUnsignedShort()));
          break;
        case 12: // name and type
          constants.addElement(new IntPairRecord(in.readUnsignedShort(), in
              .readUnsignedShort()));
          break;

        }
      }

      // These three follow the pool directly and are kept as raw values; the this and super
      // indexes are not remapped here.
      accessFlags = in.readUnsignedShort();
      thisClass = in.readUnsignedShort();
      superClass = in.readUnsignedShort();

    } catch (Exception e) {
      // a malformed class keeps the pool as far as it was read
    }
  }

  /**
   * Must follow read on the same stream. Renames are written into shared Utf8 entries, so every
   * reference using that entry sees the new name.
   */
  public final void remapMembers(DataInputStream in) throws IOException {
    // find all the classNames and replace
    for (int i = 1, size = constants.size(); i < size; i++) {
      Object di = constants.elementAt(i);
      if (di instanceof ClassRefEntry) {
        Utf8Entry utf = (Utf8Entry) constants
            .elementAt(((ClassRefEntry) di).mName);
        String className = utf.text;
        // An exact match replaces the whole name, e.g. javax/microedition/lcdui/Canvas becomes
        // libo/Panel.
        if (classNameMap.containsKey(className)) {
          utf.bytes = ((String) classNameMap.get(className)).getBytes();
        } else if (className.startsWith("[")) {
          int index;
          if ((index = className.indexOf('L') + 1) > 0) {
            String remapped = (String) classNameMap.get(className.substring(
                index, className.length() - 1));
            if (remapped != null) {
              String tmp = className.substring(0, index);
              utf.bytes = (tmp + remapped + ';').getBytes();
            }
          }
        }

      } else if (di instanceof MethodRefEntry) {
        IntPairRecord p = (IntPairRecord) constants
            .elementAt(((MethodRefEntry) di).nameAndTypeIndex);
        // In a name-and-type pair, first indexes the member name and second indexes its
        // descriptor.
        String methodName = ((Utf8Entry) constants.elementAt(p.first)).text;
        if (methodName.equals("platformRequest")) {
          ((Utf8Entry) constants.elementAt(p.first)).bytes = "qlatformRequest"
              .getBytes();
        }
        // leave (MIDlet)Display descriptors unmapped
        if (!((Utf8Entry) constants.elementAt(p.second)).text
            .startsWith("(Ljavax/microedition/midlet/MIDlet;)Ljavax/microedition/lcdui/Display;")) {
          remapDescriptor((Utf8Entry) constants.elementAt(p.second));
        }

      } else if (di instanceof FieldRefEntry) {
        Utf8Entry utf = (Utf8Entry) constants
            .elementAt(((IntPairRecord) constants.elementAt(((FieldRefEntry) di).mNameAndType)).second);
        String text = utf.text;
        // Object or array field types are handled like array classes, e.g.
        // Ljavax/microedition/midlet/MIDlet; becomes Llibo/MIDlet;.
        if ((text.startsWith("[") || text.startsWith("L"))) {
          int index;
          if ((index = text.indexOf('L') + 1) > 0) {
            String remapped = (String) classNameMap.get(text.substring(index,
                text.length() - 1));
            if (remapped != null) {
              String tmp = text.substring(0, index);
              utf.bytes = (tmp + remapped + ';').getBytes();
            }
          }
        }
      }
    }

    // Cleared so a reused instance does not keep methods from a previous class.
    methods.removeAllElements();

    int numInterfaces = in.readUnsignedShort();
    interfaces = new int[numInterfaces];
    for (int i = 0; i < numInterfaces; i++) {
      interfaces[i] = in.readUnsignedShort();
    }
    int numFields = in.readUnsignedShort();
    fields = new MethodInfo[numFields];

    for (int i = 0; i < numFields; i++) {
      fields[i] = new MethodInfo(in.readUnsignedShort(), in
          .readUnsignedShort(), in.readUnsignedShort());
      fields[i].attributes = readAttributes(in);
    }

    // read the methods and remap
    for (int numMethods = in.readUnsignedShort(), i = 0; i < numMethods; i++) {
      int flags = in.readUnsignedShort();
      int nameIndex = in.readUnsignedShort();
      int descriptorIndex = in.readUnsignedShort();
      final String name = ((Utf8Entry) constants.elementAt(nameIndex)).text;
      final String descriptor = ((Utf8Entry) constants
          .elementAt(descriptorIndex)).text;

      // keyPressed and keyReleased with an (I)V descriptor become DOWN and UP, and paint with any
      // other descriptor becomes draw. The new name is a separate pool entry, so the original Utf8
      // stays intact for other references to it.
      if (descriptor.equals("(I)V")) {
        if (name.equals("keyPressed")) {
          nameIndex = addStringConstant("DOWN");
        } else if (name.equals("keyReleased")) {
          nameIndex = addStringConstant("UP");
        }
      } else if (name.equals("paint")) {
        nameIndex = addStringConstant("draw");
      }
      // The descriptor entry is edited in place, so method references sharing it see the remapped
      // form too.
      remapDescriptor((Utf8Entry) constants.elementAt(descriptorIndex));
      MethodInfo member = new MethodInfo(flags, nameIndex, descriptorIndex);
      member.attributes = readAttributes(in);
      methods.addElement(member);
    }
    // Class attributes come after the methods and end the class file.
    classAttributes = readAttributes(in);
  }

  /**
   * Descriptors not starting with '(' or lacking ';' are left alone. Example:
   * (Ljavax/microedition/lcdui/Canvas;I)V copies "(L", maps the name up to ';' to libo/Panel,
   * appends ';', then finds no further 'L' in I)V and appends it, giving (Llibo/Panel;I)V.
   */
  private static void remapDescriptor(Utf8Entry descriptorEntry) {
    String descriptor = descriptorEntry.text;
    if (descriptor.startsWith("(") && descriptor.indexOf(';') >= 0) {
      StringBuffer sb = new StringBuffer();
      int index;
      while ((index = descriptor.indexOf('L') + 1) > 0) {
        sb.append(descriptor.substring(0, index));
        String temp;
        // An 'L' with no later ';' stops the scan, and the remainder is copied unchanged.
        if ((descriptor = descriptor.substring(index)).indexOf(';') + 1 > 0) {
          index = descriptor.indexOf(';') + 1;
          if ((temp = ((String) classNameMap.get(descriptor.substring(0,
              index - 1)))) != null) {
            sb.append(temp).append(';');
          } else {
            sb.append(descriptor.substring(0, index));
          }
          descriptor = descriptor.substring(index);
        } else {
          break;
        }
      }
      sb.append(descriptor);
      descriptorEntry.bytes = sb.toString().getBytes();
    }
  }

  /**
   * Only strings added through this method since the last read are found; existing pool Utf8
   * entries with the same text are not searched.
   */
  private int addStringConstant(String str) {
    return constantIndexes.containsKey(str) ? ((Integer) constantIndexes
        .get(str)).intValue() : addNoCheckStringEntry(str);
  }

  /**
   * The entry goes at the current end of the pool, so its index is the size before the append, and
   * write includes it because it counts constants.size().
   */
  private int addNoCheckStringEntry(String s) {
    int index = constants.size();
    constants.addElement(new Utf8Entry(s.getBytes()));
    constantIndexes.put(s, new Integer(index));
    return index;
  }

  /**
   * The count written is constants.size(), slot 0 included, which matches the class-file count
   * convention; slot 0 itself is never written.
   */
  public final void write(ClassFileRemapper classWriter) {
    classWriter.writeInt(0xCAFEBABE);
    classWriter.writeInt(version);
    int numConsts = constants.size();
    classWriter.writeShort(numConsts);
    for (int i = 1; i < numConsts; i++) {
      ((PoolEntry) constants.elementAt(i)).write(classWriter);
    }
    classWriter.writeShort(accessFlags);
    classWriter.writeShort(thisClass);
    classWriter.writeShort(superClass);

    // write the interfaces
    classWriter.writeShort(interfaces.length);
    for (int i = 0; i < interfaces.length; i++)
      classWriter.writeShort(interfaces[i]);

    classWriter.writeShort(fields.length);
    for (int i = 0; i < fields.length; i++)
      fields[i].write(classWriter);

    // write the methods
    classWriter.writeShort(methods.size());
    for (int i = 0; i < methods.size(); i++) {
      ((MethodInfo) methods.elementAt(i)).write(classWriter);
    }

    classWriter.writeShort(classAttributes.length);
    for (int i = 0; i < classAttributes.length; i++)
      classAttributes[i].write(classWriter);
  }

  private static AttributeInfo[] readAttributes(DataInputStream in)
      throws IOException {
    AttributeInfo[] attributes = new AttributeInfo[in.readUnsignedShort()];
    for (int i = 0; i < attributes.length; i++) {
      int nameIndex = in.readUnsignedShort();
      // The length is a u4; any value above Integer.MAX_VALUE reads as negative and is rejected
      // below.
      byte[] attributeData = readAttributeData(in, in.readInt());
      attributes[i] = new AttributeInfo(nameIndex, attributeData.length,
          attributeData);
    }
    return attributes;
  }

  private static byte[] readAttributeData(DataInputStream in, int length)
      throws IOException {
    if (length < 0)
      throw new IOException("invalid attribute length: " + length);
    // Reading in chunks of at most 4096 bytes keeps a large declared length from allocating
    // everything up front. For example, length 10000 takes reads of up to 4096, 4096 and 1808
    // bytes.
    byte[] buf = new byte[Math.min(length, 4096)];
    ByteArrayOutputStream data = new ByteArrayOutputStream(buf.length);
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(buf, 0, Math.min(remaining, buf.length));
      // The stream ended before the declared attribute length was read.
      if (n < 0)
        throw new EOFException();
      data.write(buf, 0, n);
      remaining -= n;
    }
    return data.toByteArray();
  }

  final void writeByte(int b) {
    output.write(b);
  }

  /**
   * Big-endian output: 0x1234 writes 0x12 and then 0x34, and ByteArrayOutputStream.write(int)
   * keeps only the low 8 bits of each.
   */
  final void writeShort(int s) {
    writeByte(s >> 8);
    writeByte(s);
  }

  /**
   * The high half is written first, so 0xCAFEBABE comes out as CA FE BA BE.
   */
  final void writeInt(int i) {
    writeShort(i >> 16);
    writeShort(i);
  }

  /**
   * OutputStream.write(byte[]) declares IOException, so the call needs a handler even though the
   * target is in memory.
   */
  final void writeBytes(byte bytes[]) {
    try {
      output.write(bytes);
    } catch (Throwable ex) {
      // ignored
    }
  }

}
