/*
 * Shows a text label whose text, bold flag and geometry live in a LinkedRecord, while the italic
 * flag, colour and parent stay on the node. draw asks CurveSolver for a font size. If that size is
 * at least the record's scale, the text goes through a bold or regular TextRenderer font;
 * otherwise it goes through a TextLabel created on first need. The static half maps long tokens to
 * slots in the parallel cache and names arrays. decodeIndex turns a slot's pending string into a
 * name once, and resolveClass, resolveField and resolveMethod turn names into reflective members
 * and cache them in the same slot. bootstrap and bootstrapInvoke build MutableCallSites that
 * resolve a token into a MethodHandle on first call and relink to it, and LinkageCache stores each
 * lazily built site or handle, or the error raised while building it, once per slot.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Widget hooks dispose, attach, handleEvent and reset do nothing here, so the node only reacts
 * through place, draw and the measuring methods.
 */
public class TextNode extends Widget {
   /**
    * Stays null until draw takes the small-size branch; updateLabel dereferences it, so it may
    * only run after draw has created it.
    */
   private TextLabel textLabel;
   /**
    * Both constructors create a record; after setData(null) every accessor that delegates to it
    * throws NullPointerException.
    */
   private LinkedRecord data;
   /**
    * Chooses scaled versus centred drawing on the font path and the wrap setting on the label
    * path.
    */
   private boolean italic;
   private Color color;
   private Widget parent;

   /**
    * Each slot starts as a String entry or a ready Class; after its first lookup it holds the
    * resolved Class, Field or Method, so a non-String value means "already resolved".
    */
   private static final Object[] cache=new Object[5];

   /**
    * Holds the decoded text for each slot, written once by decodeIndex; a null entry means the
    * slot has not been decoded yet.
    */
   private static final String[] names=new String[5];

   @Override
   public void dispose() {
   }

   @Override
   public void attach() {
   }

   @Override
   public void handleEvent(Linker lnk) {
   }

   public void setData(LinkedRecord d) {
      this.data=d;
   }

   /**
    * The record's enabled flag doubles as the bold flag: measureWidth, measureHeight and draw all
    * pick the bold font from it.
    */
   public boolean isBold() {
      return this.data.isEnabled();
   }

   public void setBold(boolean te) {
      this.data.setEnabled(te);
   }

   public void setParent(Widget pr) {
      this.parent=pr;
   }

   public Widget getParent() {
      return this.parent;
   }

   public void setText(String text) {
      this.data.setLabel(text);
   }

   public String getText() {
      return this.data.getLabel();
   }

   public void setSpacing(double v) {
      this.data.setSpacing(v);
   }

   public double getSpacing() {
      return this.data.getSpacing();
   }

   public double getOffset() {
      return this.data.getOffset();
   }

   /**
    * Returns the stored scale, not a measured width, and the same scale is the threshold draw
    * compares the font size against; getPreferredWidth is the measured value.
    */
   public double getWidth() {
      return this.data.getScale();
   }

   public void setWidth(double val) {
      this.data.setScale(val);
   }

   /**
    * Height is stored in the record's maximum, while setRadius writes the minimum, so the two
    * setters touch different fields.
    */
   public double getHeight() {
      return this.data.getMaximum();
   }

   public void setHeight(double radius) {
      this.data.setMaximum(radius);
   }

   public void setRadius(double radius) {
      this.data.setMinimum(radius);
   }

   public void setColor(Color c) {
      this.color=c;
   }

   public Color getColor() {
      return this.color;
   }

   public boolean isItalic() {
      return this.italic;
   }

   public void setItalic(boolean ti) {
      this.italic=ti;
   }

   @Override
   public void setPosY(double val) {
      super.setPosY(val);
   }

   @Override
   public double getPreferredWidth() {
      // Recomputes the font size and measures on every call, so a text or flag change shows up at
      // once, with no cached value to invalidate.
      return this.measureWidth();
   }

   @Override
   public double getPreferredHeight() {
      return this.measureHeight();
   }

   public LinkedRecord getData() {
      return this.data;
   }

   /**
    * draw subtracts half the measured width from y, which cancels this shift: with a width of 40,
    * y becomes posY+20 and the text lands at posY+20-20 = posY.
    */
   @Override
   public void place() {
      this.draw(this.getPosX(),this.getPosY()+this.getPreferredWidth()/(double)2);
   }

   /**
    * Same as the full constructor with no parent widget.
    */
   public TextNode(String l,double x,double y,double w,double h,boolean b,boolean i,Color c) {
      this(l,x,y,w,h,b,i,c,null);
   }

   /**
    * Label, position, size and bold flag go into a fresh LinkedRecord; colour and italic are kept
    * on the node, and the TextLabel is built later by draw.
    */
   public TextNode(String l,double x,double y,double w,double h,boolean b,boolean i,Color c,Widget pr) {
      super();
      this.data=new LinkedRecord(l,x,y,w,h,b);
      this.color=c;
      this.italic=i;
      this.parent=pr;
   }

   /**
    * Rebuilt on each small-size draw so that edits made through the setters reach the label;
    * colour and wrap are copied again for the same reason.
    */
   private void updateLabel() {
      this.textLabel.setContent(new IndyLinker(this.data.getLabel(),decodeContentString(6553,289257833292294l),this.data.getOffset(),this.data.getScale(),this.data.isEnabled()));
      this.textLabel.setColor(this.getColor());
      this.textLabel.setWrap(this.isItalic());
   }

   /**
    * The font size comes from CurveSolver for the current record, then the bold or regular font
    * measures the label; only the bold branch sits inside the catch, and unwrapError hands the
    * same exception back.
    */
   public double measureWidth() {
      double size=CurveSolver.instance.solve(this.data);
      try {
         if (this.data.isEnabled()) {
            return this.getBoldFont(size).getWidth(this.data.getLabel());
         }
      }
      catch (GameException ex) {
         throw unwrapError(ex);
      }
      return this.getFont(size).getWidth(this.data.getLabel());
   }

   /**
    * Uses the same font choice as measureWidth, but returns the font's getStringWidth of the label
    * instead of getWidth.
    */
   public double measureHeight() {
      double size=CurveSolver.instance.solve(this.data);
      try {
         if (this.data.isEnabled()) {
            return this.getBoldFont(size).getStringWidth(this.data.getLabel());
         }
      }
      catch (GameException ex) {
         throw unwrapError(ex);
      }
      return this.getFont(size).getStringWidth(this.data.getLabel());
   }

   /**
    * A size below the record's scale selects the label path, and so does a NaN size, because NaN
    * >= scale is false. With a scale of 12, a size of 10 uses the TextLabel and a size of 14 draws
    * with a font.
    */
   public void draw(double x,double y) {
      double size=CurveSolver.instance.solve(this.data);
      TextRenderer f0;
      // Below the scale threshold the text is drawn through the label component
      if (!(size >= this.data.getScale())) {
         // The label is created once with the record's current values; later draws reuse it and
         // only refresh it through updateLabel.
         if (this.textLabel == null) {
            try {
               this.textLabel=new TextLabel(this.data.getLabel(),decodeLabelString(6552,289257833292294l),this.data.getOffset(),this.data.getScale(),this.color,false);
            }
            catch (GameException ex) {
               throw unwrapError(ex);
            }
         }
         this.updateLabel();
         // The label is shifted up by half the measured width, the same offset the font path uses,
         // so both paths place text alike.
         this.textLabel.draw(x,y-this.measureWidth()/(double)2);
         // The label's info box is published while the label path is in use; the font path clears
         // it again with null.
         this.setLabel(this.textLabel.getInfoBox());
      }
      else {
         f0=null;
         try {
            if (this.data.isEnabled()) {
               f0=this.getBoldFont(size);
            }
            else {
               f0=this.getFont(size);
            }
         }
         catch (GameException ex) {
            throw unwrapError(ex);
         }
         TextRenderer f=f0;
         try {
            // Italic text uses the scaled drawing call and other text the centred one; both use
            // the y already shifted by half the font's width.
            if (this.italic) {
               f.drawColoredTextScaled(this.data.getLabel(),x,y-f.getWidth(this.data.getLabel())/(double)2,this.color);
            }
            else {
               f.drawCenteredColoredText(this.data.getLabel(),x,y-f.getWidth(this.data.getLabel())/(double)2,this.color);
            }
         }
         catch (GameException ex) {
            throw unwrapError(ex);
         }
         this.setLabel((InfoBox)null);
      }
   }

   /**
    * Returns its argument unchanged, so each catch block rethrows the original GameException.
    */
   private static GameException unwrapError(GameException ex) {
      return ex;
   }

   @Override
   public void reset() {
   }

   static {
      // Fills the slot tables before any resolve method can read them.
      initTables();
   }

   /**
    * A slot holding a non-String value is returned as a Class directly; otherwise the decoded name
    * is loaded with Class.forName and written back, so each name is loaded at most once. Any
    * failure becomes a RuntimeException that carries only the exception's text.
    */
   private static Class resolveClass(long token) {
      Class resolvedClass=null;
      int i=decodeIndex(token);
      Object key=cache[i];
      try {
         if (!(key instanceof String)) {
            resolvedClass=(Class)key;
         }
         else {
            resolvedClass=Class.forName(names[i]);
            cache[i]=resolvedClass;
         }
      }
      catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return resolvedClass;
   }

   /**
    * Entries hold owner token, field name and type token, separated by character code 8, with both
    * tokens in base 36. For example "1z", separator, "count", separator, "2k" gives owner token
    * 71, field "count" and type token 2*36+20 = 92.
    */
   private static Field resolveField(long token) {
      int i=decodeIndex(token);
      Object key=cache[i];
      if (!(key instanceof String)) {
         return (Field)key;
      }
      else {
         String text=names[i];
         int j=text.indexOf(8);
         Class owner=resolveClass(Long.parseLong(text.substring(0,j),36));
         j++;
         int k=text.indexOf(8,j);
         String fieldName=text.substring(j,k);
         k++;
         Class fType=resolveClass(Long.parseLong(text.substring(k),36));
         Class cls=owner;
         // Searches the class's own fields, then its interfaces depth-first, then moves to the
         // superclass, until java.lang.Object has been checked; the first match is cached in the
         // slot.
         while (true) {
            Field f=findDeclaredField(cls,fieldName,fType);
            if (f != null) {
               cache[i]=f;
               return f;
            }
            else {
               Class[] interfaces=cls.getInterfaces();
               if (interfaces != null) {
                  for (int i1=0; i1 < interfaces.length; i1++) {
                     f=findFieldInHierarchy(interfaces[i1],fieldName,fType);
                     if (f != null) {
                        cache[i]=f;
                        return f;
                     }
                  }
               }
               if (!cls.getName().equals("java.lang.Object")) {
                  cls=cls.getSuperclass();
                  if (cls == null) {
                     // When a class has no superclass, the walk continues from the class resolved
                     // through this fixed token.
                     cls=resolveClass(243408116707466l);
                  }
               }
               else {
                  break;
               }
            }
         }
         // Reached only after the Object check breaks the loop; the message names the owner, type
         // and field that were not found.
         StringBuffer msg=new StringBuffer();
         msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fType.getName()).append(' ').append(fieldName);
         throw new RuntimeException(msg.toString());
      }
   }

   /**
    * Depth-first over the interface tree; the first interface with an exact name and type match
    * wins.
    */
   private static Field findFieldInHierarchy(Class cls,String fieldName,Class fType) {
      Field f=findDeclaredField(cls,fieldName,fType);
      if (f != null) {
         return f;
      }
      else {
         Class[] interfaces=cls.getInterfaces();
         if (interfaces != null) {
            for (int i=0; i < interfaces.length; i++) {
               f=findFieldInHierarchy(interfaces[i],fieldName,fType);
               if (f != null) {
                  return f;
               }
            }
         }
         return null;
      }
   }

   /**
    * Matches on the exact name and the identical field type; a field of a subtype or supertype
    * does not match.
    */
   private static Field findDeclaredField(Class cls,String fieldName,Class fType) {
      Field[] fields=cls.getDeclaredFields();
      for (int fi=0; fi < fields.length; fi++) {
         if (fields[fi].getName().equals(fieldName)) {
            if (fields[fi].getType() == fType) {
               return fields[fi];
            }
         }
      }
      return null;
   }

   /**
    * Entries hold owner token, method name, then one type token per parameter and finally the
    * return type. Each type entry must be followed by a separator, because the parsing loop below
    * takes the text up to the next separator.
    */
   private static Method resolveMethod(long token) {
      int i=decodeIndex(token);
      Object key=cache[i];
      if (!(key instanceof String)) {
         return (Method)key;
      }
      else {
         String methodSig=names[i];
         int p=methodSig.indexOf(8);
         Class owner=resolveClass(Long.parseLong(methodSig.substring(0,p),36));
         p++;
         int p1=methodSig.indexOf(8,p);
         String methodName=methodSig.substring(p,p1);
         // count the type entries that follow the name; the last one is the return type
         int paramCount=-1;
         // For example, "O", sep, "m", sep, "A", sep, "R", sep: p1 is 3, the loop finds separators
         // at 5 and 7 and stops at -1, leaving paramCount 2, that is, one parameter A and return
         // type R.
         int index=p1;
         do {
            paramCount++;
            index++;
         } while (((index=methodSig.indexOf(8,index)) > -1));
         // The last type entry is the return type, so the parameter array is one shorter than the
         // count of type entries.
         Class[] params=new Class[paramCount - 1];
         Class rType=null;
         int j=0;
         p=p1+1;
         // Every entry is resolved into rType; only entries before the last are also stored as
         // parameters, so rType ends as the return type.
         while (j < paramCount) {
            p1=methodSig.indexOf(8,p);
            rType=resolveClass(Long.parseLong(methodSig.substring(p,p1),36));
            if (j < paramCount - 1) {
               params[j]=rType;
            }
            j++;
            p=p1+1;
         }
         // The first pass looks for a declared method along the superclass chain and stops at
         // java.lang.Object or at a class without a superclass.
         Class c=owner;
         while (true) {
            Method m=findDeclaredMethod(c,methodName,rType,paramCount - 1,params);
            if (m != null) {
               cache[i]=m;
               return m;
            }
            else if (c.getName().equals("java.lang.Object")) {
               break;
            }
            else {
               c=c.getSuperclass();
               if (c == null) {
                  resolveClass(243408116707466l);
                  break;
               }
            }
         }
         // The second pass searches the interfaces of each class in the chain depth-first,
         // continuing from the fixed token's class where a superclass is null.
         c=owner;
         while (true) {
            Class[] interfaces=c.getInterfaces();
            if (interfaces != null) {
               for (int i1=0; i1 < interfaces.length; i1++) {
                  Method m=findMethodInHierarchy(interfaces[i1],methodName,rType,paramCount - 1,params);
                  if (m != null) {
                     cache[i]=m;
                     return m;
                  }
               }
            }
            if (c.getName().equals("java.lang.Object")) {
               break;
            }
            else {
               c=c.getSuperclass();
               if (c == null) {
                  c=resolveClass(243408116707466l);
               }
            }
         }
         // The failure message lists the owner, return type, name and comma-separated parameter
         // types.
         StringBuffer msg=new StringBuffer();
         msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rType.getName()).append(' ').append(methodName).append('(');
         p=0;
         while (p < paramCount - 1) {
            msg.append(params[p].getName());
            p++;
            if (p < paramCount - 1) {
               msg.append(", ");
            }
         }
         msg.append(')');
         throw new RuntimeException(msg.toString());
      }
   }

   private static Method findMethodInHierarchy(Class cls,String methodName,Class rType,int paramCount,Class[] params) {
      Method m=findDeclaredMethod(cls,methodName,rType,paramCount,params);
      if (m != null) {
         return m;
      }
      else {
         Class[] interfaces=cls.getInterfaces();
         if (interfaces != null) {
            for (int i=0; i < interfaces.length; i++) {
               m=findMethodInHierarchy(interfaces[i],methodName,rType,paramCount,params);
               if (m != null) {
                  return m;
               }
            }
         }
         return null;
      }
   }

   /**
    * A match needs the same name, the identical return type, the same parameter count and
    * identical parameter classes in order; the first such method in getDeclaredMethods order is
    * returned.
    */
   private static Method findDeclaredMethod(Class cls,String methodName,Class rType,int paramCount,Class[] params) {
      Method[] methods=cls.getDeclaredMethods();
      for (int mi=0; mi < methods.length; mi++) {
         if (methods[mi].getName().equals(methodName)) {
            if (methods[mi].getReturnType() == rType) {
               Class[] thisParams=methods[mi].getParameterTypes();
               if (thisParams.length == paramCount) {
                  boolean match=true;
                  for (int i=0; i < paramCount; i++) {
                     if (thisParams[i] != params[i]) {
                        match=false;
                        break;
                     }
                  }
                  if (match) {
                     return methods[mi];
                  }
               }
            }
         }
      }
      return null;
   }

   // Decodes the table entry selected by the token once and caches the result in names
   private static int decodeIndex(long token) {
      // The bits above 46 give the slot; decoding runs only while names is empty for the slot and
      // the cache still holds a String.
      int index=(int)(token >>> 46);
      if (names[index] == null) {
         Object key=cache[index];
         if (key instanceof String) {
            // Bits 42 to 47 pick a subtraction amount from the table below; 63 has no case and
            // keeps the default of 8.
            int skip=8;
            int k=(int)(token >>> 42) & 63;
            switch (k) {
            case 0:
               skip=32;
               break;
            case 1:
               skip=3;
               break;
            case 2:
               skip=60;
               break;
            case 3:
               skip=54;
               break;
            case 4:
               skip=27;
               break;
            case 5:
               skip=18;
               break;
            case 6:
               skip=63;
               break;
            case 7:
               skip=28;
               break;
            case 8:
               skip=15;
               break;
            case 9:
               skip=1;
               break;
            case 10:
               skip=59;
               break;
            case 11:
               skip=17;
               break;
            case 12:
               skip=14;
               break;
            case 13:
               skip=56;
               break;
            case 14:
               skip=52;
               break;
            case 15:
               skip=19;
               break;
            case 16:
               skip=46;
               break;
            case 17:
               skip=31;
               break;
            case 18:
               skip=9;
               break;
            case 19:
               skip=25;
               break;
            case 20:
               skip=51;
               break;
            case 21:
               skip=0;
               break;
            case 22:
               skip=43;
               break;
            case 23:
               skip=57;
               break;
            case 24:
               skip=49;
               break;
            case 25:
               skip=42;
               break;
            case 26:
               skip=16;
               break;
            case 27:
               skip=13;
               break;
            case 28:
               skip=11;
               break;
            case 29:
               skip=6;
               break;
            case 30:
               skip=58;
               break;
            case 31:
               skip=34;
               break;
            case 32:
               skip=37;
               break;
            case 33:
               skip=61;
               break;
            case 34:
               skip=41;
               break;
            case 35:
               skip=55;
               break;
            case 36:
               skip=12;
               break;
            case 37:
               skip=45;
               break;
            case 38:
               skip=47;
               break;
            case 39:
               skip=26;
               break;
            case 40:
               skip=22;
               break;
            case 41:
               skip=33;
               break;
            case 42:
               skip=29;
               break;
            case 43:
               skip=4;
               break;
            case 44:
               skip=39;
               break;
            case 45:
               skip=30;
               break;
            case 46:
               skip=50;
               break;
            case 47:
               skip=7;
               break;
            case 48:
               skip=44;
               break;
            case 49:
               skip=23;
               break;
            case 50:
               skip=48;
               break;
            case 51:
               skip=21;
               break;
            case 52:
               skip=38;
               break;
            case 53:
               skip=2;
               break;
            case 54:
               skip=40;
               break;
            case 55:
               skip=62;
               break;
            case 56:
               skip=35;
               break;
            case 57:
               skip=53;
               break;
            case 58:
               skip=20;
               break;
            case 59:
               skip=5;
               break;
            case 60:
               skip=24;
               break;
            case 61:
               skip=36;
               break;
            case 62:
               skip=10;
               break;
            }
            int[] bytes=new int[6];
            for (int i=0; i < 6; i++) {
               // The low 42 bits give six 7-bit values, each reduced by skip and wrapped into
               // 0..127; for example, 5 with skip 32 gives -27, which becomes 101.
               int b=(int)(token >>> 7 * (5 - i)) & 127;
               b=b - skip;
               if (b < 0) {
                  b=b + 128;
               }
               bytes[i]=b;
            }
            // The six values are XORed over the characters cyclically, so character 6 reuses value
            // 0.
            char[] cc=((String)key).toCharArray();
            for (int i=0; i < cc.length; i++) {
               int bb=bytes[i % bytes.length];
               // A zero value stops the loop, leaving the remaining characters unchanged.
               if (bb == 0) {
                  break;
               }
               cc[i]=(char)(cc[i] ^ bb);
            }
            names[index]=new String(cc);
         }
      }
      return index;
   }

   /**
    * Slot 1 starts as int.class with its name already set, so resolveClass returns it with no
    * lookup and decodeIndex skips it; the other slots start as String entries.
    */
   private static void initTables() {
      cache[0]="";
      cache[1]=Integer.TYPE;
      names[1]="java/lang/Integer";
      cache[2]="";
      cache[3]="";
      cache[4]="";
   }

   /**
    * The new site's first target is the bootstrapInvoke handle with caller, site, name and type
    * bound in front and all call arguments collected into one Object[]; explicitCastArguments
    * makes it fit the site's type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup caller,String name,MethodType type) {
      MutableCallSite site=new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class,type.parameterCount()),0,caller,site,name,type),type));
         return site;
      }
      catch (Exception ex) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(),ex);
      }
   }

   /**
    * Runs on a site's first call. The last argument is the long token, the resolved handle
    * replaces the site's target so later calls go to it directly, and this first call is completed
    * by spreading the collected arguments into the handle.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup caller,MutableCallSite site,String bootstrapMethodName,MethodType bootstrapMethodType,Object[] arguments) {
      try {
         long token=((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle mh=linkMethodHandle(caller,site,bootstrapMethodName,bootstrapMethodType,token);
         site.setTarget(MethodHandles.explicitCastArguments(mh,bootstrapMethodType));
         return mh.asSpreader(Object[].class,arguments.length).invoke(arguments);
      }
      catch (Throwable ex) {
         throw rethrow(ex);
      }
   }

   private static MethodHandle linkMethodHandle(MethodHandles.Lookup caller,MutableCallSite site,String bootstrapMethodName,MethodType bootstrapMethodType,long token) {
      char kind=bootstrapMethodName.charAt(0);
      Field f=null;
      Method m=null;
      try {
         MethodHandle mh;
         if (kind == 'Y' || kind == '\u00ec' || kind == 'L' || kind == 'G') {
            f=resolveField(token);
            Class owner=f.getDeclaringClass();
            String fieldName=f.getName();
            Class fieldType=f.getType();
            if (kind == 'Y') {
               mh=caller.findGetter(owner,fieldName,fieldType);
            }
            else if (kind == '\u00ec') {
               mh=caller.findSetter(owner,fieldName,fieldType);
            }
            else if (kind == 'L') {
               mh=caller.findStaticGetter(owner,fieldName,fieldType);
            }
            else {
               mh=caller.findStaticSetter(owner,fieldName,fieldType);
            }
         }
         else {
            m=resolveMethod(token);
            Class owner=m.getDeclaringClass();
            String methodName=m.getName();
            MethodType mType=MethodType.methodType(m.getReturnType(),m.getParameterTypes());
            if (kind == '\u00d2') {
               mh=caller.findVirtual(owner,methodName,mType);
            }
            else if (kind == 'd') {
               mh=caller.findStatic(owner,methodName,mType);
            }
            else {
               mh=caller.findSpecial(owner,methodName,mType,owner);
            }
         }
         // The site passes the token as its last long argument, so that position is dropped to
         // make the member handle accept the site's full argument list.
         return MethodHandles.dropArguments(mh,bootstrapMethodType.parameterCount() - 1,Long.TYPE);
      }
      catch (Exception ex) {
         StringBuilder msg=new StringBuilder();
         msg.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
         throw new RuntimeException(msg.toString());
      }
   }

   /**
    * The unchecked cast lets any Throwable, checked ones included, leave without a throws clause;
    * the RuntimeException return type lets callers write throw rethrow(ex).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Each of the four cells holds one lazily built value or the LinkageError from building it:
    * cell 0 the content call site, 1 the string bootstrap handle, 2 the invoke bootstrap handle, 3
    * the label call site.
    */
   private static final class LinkageCache {
      final Object constant;
      final LinkageError linkageError;
      static final AtomicReferenceArray cells=new AtomicReferenceArray(4);

      LinkageCache(Object constant,LinkageError linkageError) {
         super();
         this.constant=constant;
         this.linkageError=linkageError;
      }

      /**
       * compareAndSet keeps the first stored entry when threads race, and the read afterwards
       * returns that winner, so every caller sees one value per cell.
       */
      static LinkageCache keep(int slot,Object constant,LinkageError linkageError) {
         cells.compareAndSet(slot,null,new LinkageCache(constant,linkageError));
         return (LinkageCache)cells.get(slot);
      }

      /**
       * A stored error is thrown again on every later call, so a failed build is not retried.
       */
      Object get() {
         if (this.linkageError != null) {
            throw this.linkageError;
         }
         else {
            return this.constant;
         }
      }

      /**
       * arguments holds lookup, name and requested type; the result must be a CallSite whose
       * target type equals that type. Errors pass through unchanged and other throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object bootstrapSite(MethodHandle bootstrap,Object... arguments) {
         try {
            Object site=bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }
            else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            else {
               return site;
            }
         }
         catch (Error e) {
            throw e;
         }
         catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first; the result is passed
       * through an identity handle of the class in arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap,Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            else {
               Object value=bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(value);
            }
         }
         catch (Error e) {
            throw e;
         }
         catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError already set as the cause is returned as it is. Otherwise the exception maps
       * to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its class, defaulting to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         }
         else {
            LinkageError error=new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error=new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
               error=new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
               error=new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the underlying cause, or the reflective exception itself
            // when that has none.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, kept inside the nested class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T)t;
      }
   }

   /**
    * The call site is built once into cell 0 and then shared; invokeExact needs the exact
    * (int,long)String shape, which is why the arguments stay int and long and the result is cast
    * to String.
    */
   private static String decodeContentString(int strIndex,long key) {
      LinkageCache lc=(LinkageCache)LinkageCache.cells.get(0);
      if (lc == null) {
         try {
            MethodHandle bootstrap=stringBootstrap();
            MethodType siteType=stringSiteType();
            Object site=LinkageCache.bootstrapSite(bootstrap,MethodHandles.lookup(),"",siteType);
            lc=LinkageCache.keep(0,site,null);
         }
         catch (LinkageError error) {
            lc=LinkageCache.keep(0,null,error);
         }
      }
      // Throws the stored LinkageError if building the site failed earlier.
      CallSite cs=(CallSite)lc.get();
      try {
         return (String)cs.getTarget().invokeExact(strIndex,key);
      }
      catch (Throwable t) {
         throw LinkageCache.pass(t);
      }
   }

   /**
    * Cell 1 caches a handle to a static TextNode method of bootstrap shape; a reflective failure
    * is stored as the matching LinkageError and thrown on each use.
    */
   private static MethodHandle stringBootstrap() {
      LinkageCache lc=(LinkageCache)LinkageCache.cells.get(1);
      if (lc == null) {
         try {
            Class decoder=TextNode.class;
            MethodType type=TextNode.bootstrapType();
            MethodHandle target=MethodHandles.lookup().findStatic(decoder,"",type);
            lc=LinkageCache.keep(1,target,null);
         }
         catch (ReflectiveOperationException error) {
            LinkageError linked=LinkageCache.failure(error);
            lc=LinkageCache.keep(1,null,linked);
         }
         catch (LinkageError error) {
            lc=LinkageCache.keep(1,null,error);
         }
      }
      return (MethodHandle)lc.get();
   }

   /**
    * The shape (Lookup, String, MethodType) returning CallSite, matching the static bootstrap
    * method above.
    */
   private static MethodType bootstrapType() {
      Class[] argTypes={MethodHandles.Lookup.class,String.class,MethodType.class};
      return MethodType.methodType(CallSite.class,argTypes);
   }

   /**
    * Matches the int index and long key that both string methods pass to invokeExact.
    */
   private static MethodType stringSiteType() {
      Class[] argTypes={Integer.TYPE,Long.TYPE};
      return MethodType.methodType(String.class,argTypes);
   }

   /**
    * Cell 2 caches the handle bootstrap binds as each site's first target; its type must match
    * invokeBootstrapType for insertArguments and asCollector to line up.
    */
   private static MethodHandle invokeBootstrap() {
      LinkageCache lc=(LinkageCache)LinkageCache.cells.get(2);
      if (lc == null) {
         try {
            Class decoder=TextNode.class;
            MethodType type=TextNode.invokeBootstrapType();
            MethodHandle target=MethodHandles.lookup().findStatic(decoder,"",type);
            lc=LinkageCache.keep(2,target,null);
         }
         catch (ReflectiveOperationException error) {
            LinkageError linked=LinkageCache.failure(error);
            lc=LinkageCache.keep(2,null,linked);
         }
         catch (LinkageError error) {
            lc=LinkageCache.keep(2,null,error);
         }
      }
      return (MethodHandle)lc.get();
   }

   private static MethodType invokeBootstrapType() {
      Class[] argTypes={MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class,};
      return MethodType.methodType(Object.class,argTypes);
   }

   /**
    * Works like decodeContentString but builds its own site into cell 3, so the two sites are
    * created and cached independently.
    */
   private static String decodeLabelString(int strIndex,long key) {
      LinkageCache lc=(LinkageCache)LinkageCache.cells.get(3);
      if (lc == null) {
         try {
            MethodHandle bootstrap=stringBootstrap();
            MethodType siteType=stringSiteType();
            Object site=LinkageCache.bootstrapSite(bootstrap,MethodHandles.lookup(),"",siteType);
            lc=LinkageCache.keep(3,site,null);
         }
         catch (LinkageError error) {
            lc=LinkageCache.keep(3,null,error);
         }
      }
      CallSite cs=(CallSite)lc.get();
      try {
         return (String)cs.getTarget().invokeExact(strIndex,key);
      }
      catch (Throwable t) {
         throw LinkageCache.pass(t);
      }
   }

}
