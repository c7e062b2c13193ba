/*
 * Class source that maps a dotted class name to a .class file under a root directory and returns
 * it either as an open input stream or as a canonical file URL. Both lookups build the same path
 * by replacing dots with the platform separator. Both report a missing or unreadable file as null
 * rather than throwing. The one exception is a security failure while resolving the URL, which is
 * rethrown.
 */
package app.linkage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

final class DirectoryClassFinder implements ClassSource {
   String rootPath;

   @Override
   public String toString() {
      return this.rootPath;
   }

   DirectoryClassFinder(String rootPath) {
      this.rootPath = rootPath;
   }

   private static SecurityException passThrough(SecurityException e) {
      return e;
   }

   @Override
   public InputStream getClassStream(String className) {
      try {
         char separator = File.separatorChar;
         // For root "/lib" and class "a.b.C" with a slash separator, this gives
         // "/lib/a/b/C.class".
         String path = this.rootPath + separator + className.replace('.', separator) + ".class";
         // The caller receives an open FileInputStream and is responsible for closing it.
         return new FileInputStream(path);
      } catch (FileNotFoundException | SecurityException e) {
         return null;
      }
   }

   @Override
   public URL getClassResource(String className) {
      char separator = File.separatorChar;
      String path = this.rootPath + separator + className.replace('.', separator) + ".class";
      File file = new File(path);

      try {
         if (file.exists()) {
            try {
               return file.getCanonicalFile().toURI().toURL();
            } catch (MalformedURLException e) {
               return null;
            } catch (IOException e) {
            }
         }

         return null;
      } catch (SecurityException e) {
         throw passThrough(e);
      }
   }
}
