/*
 * Command-line tool that reads the single class file named as its argument through ClassFile, then
 * prints its constant pool and its members to standard output. With any other argument count it
 * prints a usage line and returns.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;

public class ClassDumper {
    private ClassDumper() {
    }

    public static void main(final String[]
                                    argv) throws Exception {
        if (argv.length != 1) {
            System.err.println("Usage: java Dump <class file name>");
            return;
        }

        final ClassFile classfile = new ClassFile(
                new DataInputStream(
                        new FileInputStream(argv[0])));

        final PrintWriter writer = new PrintWriter(System.out, true);

        writer.println("*** constant pool ***");
        classfile.getConstantPool().print(writer);
        writer.println();

        writer.println("*** members ***");
        MemberPrinter.print(classfile, writer);
    }
}
