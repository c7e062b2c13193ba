/*
 * Records a stream of forward* callbacks into per-kind lists and later replays them onto a visitor
 * made by a VisitorFactory. Each forwarding method appends one entry to its list and creates the
 * list on first use, so a kind that never arrives stays null and is skipped on replay. accept asks
 * the factory for a visitor using the stored owner name, version and signature. It then feeds that
 * visitor the recorded data grouped by kind rather than in arrival order.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ClassDescriptor extends ForwardingVisitor {
   public String ownerName;
   public int version;
   public String signature;
   public List<FieldInfo> fields;
   public List<CommandSpec> methods;
   public List<InnerClassInfo> innerClasses;
   public List<String> fieldNames;
   public List<AnnotationInfo> annotations;
   public List<String> interfaceNames;
   public String sourceFile;

   /**
    * Takes every list as given, for building a descriptor from data that is already collected;
    * interfaceNames and sourceFile are left null.
    */
   public ClassDescriptor(int api, String ownerName, int version, String signature, List<FieldInfo> fields, List<CommandSpec> methods, List<InnerClassInfo> innerClasses, List<String> fieldNames, List<AnnotationInfo> annotations) {
      super(api);
      this.ownerName = ownerName;
      this.version = version;
      this.signature = signature;
      this.fields = fields;
      this.methods = methods;
      this.innerClasses = innerClasses;
      this.fieldNames = fieldNames;
      this.annotations = annotations;
   }

   public ClassDescriptor(String ownerName, int version, String signature) {
      super(589824);
      // Subclasses must use the api-taking constructor; calling this one from any subclass throws
      // IllegalStateException.
      if(this.getClass() != ClassDescriptor.class) {
         throw new IllegalStateException();
      } else {
         this.ownerName = ownerName;
         this.version = version;
         this.signature = signature;
      }
   }

   /**
    * Nothing is recorded, so accept never replays a reset.
    */
   @Override
   public void forwardReset() {
   }

   @Override
   public void forwardSingle(String sourceFile) {
      // Only the last source file is kept; a later call overwrites an earlier one.
      this.sourceFile = sourceFile;
   }

   @Override
   public void forwardOther(String interfaceName) {
      // Lists start null and are created with room for five entries on the first add; accept tests
      // each one for null before replaying it.
      if(this.interfaceNames == null) {
         this.interfaceNames = new ArrayList(5);
      }

      this.interfaceNames.add(interfaceName);
   }

   @Override
   public void forwardVarargs(String name, String... values) {
      if(this.annotations == null) {
         this.annotations = new ArrayList(5);
      }

      // Each call becomes one AnnotationInfo, with the values array passed through ArrayUtil.copy
      // before it is stored.
      this.annotations.add(new AnnotationInfo(name, ArrayUtil.copy(values)));
   }

   @Override
   public void forwardTyped(String name, int flags, String value) {
      if(this.fields == null) {
         this.fields = new ArrayList(5);
      }

      this.fields.add(new FieldInfo(name, flags, value));
   }

   @Override
   public void forwardIndexed(String name, int flags, String... values) {
      if(this.innerClasses == null) {
         this.innerClasses = new ArrayList(5);
      }

      this.innerClasses.add(new InnerClassInfo(name, flags, ArrayUtil.copy(values)));
   }

   @Override
   public void forwardIndexedVarargs(String name, int flags, String... values) {
      if(this.methods == null) {
         this.methods = new ArrayList(5);
      }

      // These entries are stored as CommandSpec in methods and are replayed through dispatch
      // rather than accept.
      this.methods.add(new CommandSpec(name, flags, ArrayUtil.copy(values)));
   }

   @Override
   public void forwardName(String fieldName) {
      if(this.fieldNames == null) {
         this.fieldNames = new ArrayList(5);
      }

      this.fieldNames.add(fieldName);
   }

   public void accept(VisitorFactory factory) {
      // If the factory returns null, nothing is replayed.
      ForwardingVisitor visitor = factory.create(this.ownerName, this.version, this.signature);
      if(visitor != null) {
         // Replay order is fixed: source file, interfaces, fields, methods, inner classes, field
         // names, then annotations. Calls of different kinds that arrived interleaved therefore
         // come out grouped by kind.
         if(this.sourceFile != null) {
            visitor.forwardSingle(this.sourceFile);
         }

         if(this.interfaceNames != null) {
            int i = 0;

            // The size is read once before the loop, so entries appended to the list during replay
            // are not visited.
            for(int size = this.interfaceNames.size(); i < size; ++i) {
               visitor.forwardOther(this.interfaceNames.get(i));
            }
         }

         if(this.fields != null) {
            int i = 0;

            for(int size = this.fields.size(); i < size; ++i) {
               this.fields.get(i).accept(visitor);
            }
         }

         if(this.methods != null) {
            int i = 0;

            for(int size = this.methods.size(); i < size; ++i) {
               this.methods.get(i).dispatch(visitor);
            }
         }

         if(this.innerClasses != null) {
            int i = 0;

            for(int size = this.innerClasses.size(); i < size; ++i) {
               this.innerClasses.get(i).accept(visitor);
            }
         }

         if(this.fieldNames != null) {
            int i = 0;

            for(int size = this.fieldNames.size(); i < size; ++i) {
               visitor.forwardName(this.fieldNames.get(i));
            }
         }

         if(this.annotations != null) {
            int i = 0;

            for(int size = this.annotations.size(); i < size; ++i) {
               this.annotations.get(i).accept(visitor);
            }
         }

      }
   }
}
