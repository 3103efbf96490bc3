import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//
// The library's example: patches every class file of one folder into another
// with ClassFileRemapper, so that a game compiled against MIDP runs on libo.
// Usage: java Remap <classes folder> <patched folder>
//

public final class Remap {

  public static void main(String[] args) throws IOException {
    remapFolder(new File(args[0]), new File(args[1]));
  }

  private static void remapFolder(File from, File to) throws IOException {
    // listFiles returns null unless from is a readable folder.
    File[] files = from.listFiles();
    for (int i = 0; i < files.length; i++) {
      File target = new File(to, files[i].getName());
      if (files[i].isDirectory()) {
        remapFolder(files[i], target);
      } else if (files[i].getName().endsWith(".class")) {
        DataInputStream in = new DataInputStream(new FileInputStream(files[i]));
        // read expects the stream just after the magic number.
        in.readInt(); // magic number
        // Patching goes to memory first, so the target is only created once the class was patched.
        ByteArrayOutputStream patched = new ByteArrayOutputStream();
        ClassFileRemapper remapper = new ClassFileRemapper(patched);
        remapper.read(in);
        remapper.remapMembers(in);
        remapper.write(remapper);
        in.close();
        to.mkdirs();
        FileOutputStream out = new FileOutputStream(target);
        patched.writeTo(out);
        out.close();
      }
    }
  }
}
