/*
 * Implements an expandable toggle widget: a header checkbox, a slider label and an initially
 * hidden text label sit in a content box, above a separate box of child widgets that is shown only
 * while setEnabled(false) is in effect. Size changes flow from setWidth and setHeight into
 * updateLayout and the background margins, while the enabled flag drives the header and accent
 * colours through setEnabled3 and applyColor. The two label strings come from firstLabel and
 * secondLabel, which call through lazily linked call sites. The static resolvers decode entries in
 * the tables, find the matching Class, Field or Method by walking superclasses and interfaces, and
 * cache the result back in entries.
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

import org.lwjgl.opengl.GL11;

public abstract class Widget2 extends Widget implements Toggleable, Activatable {

	private final OutlinedBox background;
	protected final TextLabel2 handle;
	/**
	 * Last width passed to setWidth. updateLayout derives the slider and header widths from it.
	 */
	private double value;
	/**
	 * Mirrors the height passed to setHeight.
	 */
	private double height;
	private final Checkbox header;
	private boolean selected;
	/**
	 * Backing flag for isActive. It is package-visible and only changed here through setEnabled3.
	 */
	boolean enabled;
	/**
	 * Colour from setColor. When null, applyColor falls back to the theme accent.
	 */
	private Color color;
	private boolean expanded;
	private final AnimatedBar layout;
    private final OutlinedBox content;
    /**
     * Holds the child widgets. It starts hidden, and its visibility is what isEnabled reports
     * (inverted).
     */
    private final OutlinedBox children = new OutlinedBox(false);
    public final static double DEFAULT_SIZE= 12.0;
    public static final int CONSTRAINED_MARGIN = 5;
    /**
     * Declared as ShadowBox but built as a TextLabel2, which the constructor relies on when it
     * casts to set the text colour.
     */
    private final ShadowBox slider;
    private final ModuleOverlay theme;

	/**
	 * Reads value, the width stored by the previous setWidth, because setWidth calls this before
	 * updating the field. For example, with value 100 the slider becomes 10 wide and the header
	 * 90, or 80 when collapsed with at least one child.
	 */
	private void updateLayout() {
		slider.setWidth(value * .1);
		// Only resizes the children box when this widget owns it, leaving it 10 narrower than the
		// widget for the indent margins.
		if(children.getOwner().equals(this))
			children.setWidth(this.getWidth()-10);

		for(Event5 c: children.getEntries())
			c.setWidth(this.getWidth()-10);

		double height = this.value-slider.getWidth();
		// A collapsed widget with children gives up a second slider width of header space.
		if(!expanded && getChildren().getEntries().size()>0)height-=slider.getWidth();
		// The else below binds to this outer if, so an unselected widget always hides the
		// background and gives the header the full height value.
		if(this.isSelected())
			if (theme.isReady()) {
				background.setVisible(true);
				// When selected and the overlay theme is ready, the header shrinks by the animated
				// bar's width so the bar fits inside the background.
				header.setWidth(height-layout.getWidth());
				content.setVisible(true);
			} else {
				background.setVisible(false);
				header.setWidth(height);
			}
		else {
			header.setWidth(height);
			background.setVisible(false);
		}
	}

	public 								Widget2(final String label,final java.util.List<Event5> children) {
		super();
		this.layout=new AnimatedBar();
		this.background=new OutlinedBox(false);
		// parent is an inherited field, used here as it stands.
		this.attach(parent);
		this.setConstraints(new Constraints(0.0,0.0,2,1,new Margins(0,0,0,0)));
		this.theme= Client.instance.getModuleManager().getModule(ModuleOverlay.class);
		// Both label texts are fetched through linked call sites, which decode the strings at
		// first use and cache them.
		this.handle=new TextLabel2(firstLabel(6720, 319442758639292L),10.0f,10.0f,.8f,false);
		this.handle.setHeight(12);
		this.handle.setVisible(false);
		this.header=new Checkbox(label,false);
		// Listeners receive this widget so they can reach its private state through the static
		// bridges further down.
		header.addListener(new ParentListener(this));
		this.slider=new TextLabel2(secondLabel(6721, 319442758639292L),10.0f,10.0f,1.1f,true);
		((TextLabel2) this.slider).setTextColor(Color.WHITE);
		this.slider.setBackground(new Color(0,0,0,0));
		this.slider.addListener(new SliderListener(this));
		this.addListener(new ChildListener(this));
		this.layout.setVisible(true);
		this.layout.setActive(true);
		this.layout.setWidth(DEFAULT_SIZE);
		this.layout.setHeight(10.0);
		this.content=new OutlinedBox(false);
		this.content.setConstraints(new Constraints(0.0,0.0,1,4,new Margins(0,0,0,0)));
		this.background.setConstraints(new Constraints(0.0,0.0,1,1,new Margins(0,1,0,1)));
		this.background.add(layout);
		this.content.add(background);
		this.content.add(this.handle);
		this.content.add(this.header);
		this.content.add(this.slider);
		this.children.setVisible(false);
		// The large column span lets the children box stretch across the full row beneath the
		// content box.
		this.children.setConstraints(new Constraints(0.0,2.0,5000,1,new Margins(2,5,2,5)));
		this.add(content);
		this.add(this.children);
		this.addListener(new UpdateListener(this));
		// A null list is allowed and simply adds no children. Duplicates are dropped by addChild.
		if(children!=null)for(Event5 child: children)this.addChild(child);
		// The initial width fits the header text plus 20, and this first setWidth also runs
		// updateLayout.
		this.setWidth(header.getLabel().getTextWidth()+20.0);
	}

	public void 						attachContent() {
		attach((Event5) children);
	}

	public void 						addChildren() {
		add(children);
	}

	public OutlinedBox 					getContent() {
		return content;
	}

	/**
	 * An entry is added only if it is not already present, so repeated adds are ignored.
	 */
	public void 						addChild(final Event5 child) {
		if(children.getEntries().contains(child))return;
		this.children.add(child);
	}

	@Override
	public void 						setEnabled(final boolean enabled) {
		this.children.setVisible(!enabled);
		if(enabled)slider.setBackground(new Color(0,0,0,0));
		else slider.setBackground(new Color(0,0,0,100));
	}

	@Override
	public void reset() {
		this.setEnabled3(!isActive());
	}

	@Override
	public void 						setActive(final boolean active) {
		// Calls reset only when the state differs, so calling this with the current state does
		// nothing.
		if(isActive()!=active)reset();
	}

	public void 						setLayoutActive(final boolean active) {
		layout.setActive(active);
	}

	public AnimatedBar 					getLayout() {
		return layout;
	}
	
	public OutlinedBox 					getChildren() {
		return children;
	}

	public void 						setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

    public boolean 						isSelected() {
		return selected;
	}

	public void 						setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean 						isEnabled() {
		return !children.isVisible();
	}

	/**
	 * Keeps the header's active state and colour in step with the flag. Any state change must pass
	 * through here, or the header shows stale colours.
	 */
	public void 						setEnabled3(boolean enabled) {
		this.enabled = enabled;
		header.setActive(this.isActive());
		applyColor(color);
	}

	/**
	 * Pushes the state to every listener of every child entry.
	 */
	private void 						notifyChildren(final boolean enabled) {
		for (Event5 c : children.getEntries())
			for (ChildState s : c.getListeners())
				s.setActive(enabled);
	}

	@Override
	public boolean 						isActive() {
		return enabled;
	}

	public double 						getValue() {
		return value;
	}

	@Override
	public void 						setHeight(final double height) {
		super.setHeight(height);
		this.height = height;
		this.header.setHeight(height);
		this.slider.setHeight(height);
		// The int cast applies to (height - 10) before the integer halving. For height 25, that is
		// 15 / 2 = 7, which becomes the top margin that vertically centres the background.
		int size = (int) (height-2*CONSTRAINED_MARGIN)/2;
		background.setConstraints(new Constraints(0.0,0.0,1,1,new Margins(size,1,0,1)));
	}

	public Checkbox 					getHeader() {
		return header;
	}

	@Override
	public void 						setWidth(final double value) {
		// The superclass width is set first, so updateLayout sees the new widget width. It still
		// sees the old value field.
		super.setWidth(value);
		updateLayout();
		this.value=value;
	}

	public void 						applyColor(final Color color) {
		 // A null colour means use the renderer theme's accent colour.
		 Color newColor=color!=null?color:Client.instance.getRenderer().theme.getAccentColor();
		 this.getHeader().setTextColor(null);
		 if(isActive()) {
		 this.getHeader().setColor(newColor);
		 }  else {
		   // An inactive header is drawn in faint grey (128, 128, 128 at alpha 32), but the bar
		   // keeps the accent colour.
		   this.getHeader().setColor(new Color(128,128,128,32));
		  }
		 this.getLayout().setColor(newColor);
	}

	@Override
	public void setColor(final Color color) {
		super.setColor(color);
		// Stored so that later setEnabled3 calls reapply the same colour.
		this.color=color;
		this.applyColor(this.color);
	}

	@Override
	public void render(boolean context) {
		// Blending is enabled and texturing disabled around the flat quad, and the previous states
		// are restored before the superclass renders the children.
		if(this.isVisible()) {
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA,GL11.GL_ONE_MINUS_SRC_ALPHA);
			if(children.isVisible()) {

			// Fills the band from the header's bottom edge to the widget's bottom, inset 2 from
			// each side of the children box, behind the visible child list.
			GlDraw.drawQuadWithColor(tint,children.getX()+2.0,this.getY()+this.getHeight(),children.getX()+children.getWidth()-2.0,this.getY()+this.getHeight(),children.getX()+children.getWidth()-2.0,this.getY()+this.getHeader().getHeight(),children.getX()+2.0,this.getY()+this.getHeader().getHeight());
			}
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glDisable(GL11.GL_BLEND);
		}
		super.render(context);
	}

    // Encoded table entries; replaced by the resolved Class, Field or Method once looked up.
    private static final Object[] entries = new Object[5];
    // Decoded text of the entries, filled lazily by decrypt.
    private static final String[] decoded = new String[5];

    static {
     // Fills the tables before any resolver reads them.
     initTables();
    }

	private static void initTables() {
	 Object[] table=entries;
	 // Entries still holding a String are decoded by decrypt on first use. Entry 1 is a Class with
	 // its name preset, so decrypt returns early for it.
	 table[0]="";
	 table[1]=int.class;
	 decoded[1]="java/lang/Integer";
	 table[2]="";
	 table[3]="";
	 table[4]="";
	}

	@Override
	public boolean isBusy() {
		// The first child that reports busy makes this return false. Otherwise the superclass
		// decides.
		for(Event5 child: children.getEntries())if(child.isBusy())return false;
		return super.isBusy();
	}

	public ShadowBox 			getSlider() {
		return slider;
	}

	/**
	 * Package-level static bridges that let other classes in this package reach private members of
	 * a widget.
	 */
	static void propagate(Widget2 widget, boolean enabled){
		widget.notifyChildren(enabled);
	}

	static void relayout(Widget2 widget){
		widget.updateLayout();
	}

	static ShadowBox sliderOf(Widget2 widget){
		return widget.slider;
	}

	static OutlinedBox childrenOf(Widget2 widget){
		return widget.children;
	}

	/**
	 * Resolves the table entry to a Class by decoding its name and calling Class.forName, then
	 * caches the Class in entries so later calls skip the lookup. Lookup failures are rethrown as
	 * RuntimeException carrying only the message text.
	 */
	private static Class resolveClass(final long descriptor){
	 int index=decrypt(descriptor);
	 Object entry=entries[index];
	 Class type;
	 try{
	  if(entry instanceof String){
	   type=Class.forName(decoded[index]);
	   entries[index]=type;
	   return type;
	  }
	 }catch(Exception e){
	  throw new RuntimeException(e.toString());
	 }
	 type=(Class)entry;
	 return type;
	}

	// The first character of the name selects the kind of member handle to create.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,MutableCallSite site,String name,MethodType type,long descriptor){
	 // Four reserved first characters select field access (instance getter, instance setter,
	 // static getter, static setter). Any other character resolves a method: 'q' for virtual, one
	 // marker for static, and anything else as a special call with the owner as caller.
	 char kind=name.charAt(0);
	 Field field=null;
	 Method method=null;
	 try{
	  MethodHandle handle;
	  if(kind!='\u00f6'&&kind!='\u00ec'&&kind!='\u00ea'&&kind!='\u00f1'){
	   method=resolveMethod(descriptor);
	   Class owner=method.getDeclaringClass();
	   String memberName=method.getName();
	   MethodType methodType=MethodType.methodType(method.getReturnType(),method.getParameterTypes());
	   if(kind=='q'){
	    handle=lookup.findVirtual(owner,memberName,methodType);
	   }else if(kind=='\u00fb'){
	    handle=lookup.findStatic(owner,memberName,methodType);
	   }else{
	    handle=lookup.findSpecial(owner,memberName,methodType,owner);
	   }
	  }else{
	   field=resolveField(descriptor);
	   Class owner=field.getDeclaringClass();
	   String memberName=field.getName();
	   Class fieldType=field.getType();
	   if(kind=='\u00f6'){
	    handle=lookup.findGetter(owner,memberName,fieldType);
	   }else if(kind=='\u00ec'){
	    handle=lookup.findSetter(owner,memberName,fieldType);
	   }else if(kind=='\u00ea'){
	    handle=lookup.findStaticGetter(owner,memberName,fieldType);
	   }else{
	    handle=lookup.findStaticSetter(owner,memberName,fieldType);
	   }
	  }
	  // The call site passes the descriptor as its last long argument, so the member handle is
	  // widened to accept and ignore it there.
	  return MethodHandles.dropArguments(handle,type.parameterCount()-1,long.class);
	 }catch(Exception e){
	  StringBuilder builder=new StringBuilder();
	  builder.append(e.getClass().getName()).append(" : ")
	    .append(field!=null?field.toString():method!=null?method.toString():" null ")
	    .append(" : ").append(e.toString());
	  throw new RuntimeException(builder.toString());
	 }
	}

	/**
	 * The decoded spec is the owner class id in base 36, char 8, the field name, char 8, then the
	 * field type id in base 36. Class ids are resolved through resolveClass, and the found Field
	 * is cached in entries.
	 */
	private static Field resolveField(final long descriptor){
	 int index=decrypt(descriptor);
	 Object entry=entries[index];
	 if(entry instanceof String){
	  String spec=decoded[index];
	  int start=spec.indexOf(8);
	  Class owner=resolveClass(Long.parseLong(spec.substring(0,start),36));
	  start++;
	  int end=spec.indexOf(8,start);
	  String name=spec.substring(start,end);
	  end++;
	  Class fieldType=resolveClass(Long.parseLong(spec.substring(end),36));
	  Class current=owner;
	  // Checks each class's declared fields and then its interfaces recursively, moving up the
	  // superclass chain until java.lang.Object fails, which throws.
	  while(true){
	   Field field=findDeclaredField(current,name,fieldType);
	   if(field!=null){
	    entries[index]=field;
	    return field;
	   }
	   Class[] interfaces=current.getInterfaces();
	   if(interfaces!=null){
	    for(int i=0;i<interfaces.length;i++){
	     Field inherited=findInterfaceField(interfaces[i],name,fieldType);
	     if(inherited!=null){
	      entries[index]=inherited;
	      return inherited;
	     }
	    }
	   }
	   if(current.getName().equals("java.lang.Object")){
	    StringBuffer buffer=new StringBuffer();
	    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
	      .append(' ').append(name);
	    throw new RuntimeException(buffer.toString());
	   }
	   current=current.getSuperclass();
	   if(current==null){
	    // When a type has no superclass, the search continues from a fixed table class.
	    current=resolveClass(278087669875166L);
	   }
	  }
	 }
	 return (Field)entry;
	}

	/**
	 * Runs on the first call through a site. It resolves the member using the trailing descriptor
	 * argument, retargets the site so later calls go straight to the member, then invokes the
	 * member once with the collected arguments. Any failure is rethrown unchecked.
	 */
	private static Object link(MethodHandles.Lookup lookup,MutableCallSite site,String name,MethodType type,Object[] arguments){
	 try{
	  MethodHandle handle=resolveHandle(lookup,site,name,type,((Long)arguments[arguments.length-1]).longValue());
	  site.setTarget(MethodHandles.explicitCastArguments(handle,type));
	  return (Object)handle.asSpreader(Object[].class,arguments.length).invoke(arguments);
	 }catch(Throwable thrown){
	  throw rethrow(thrown);
	 }
	}

	/**
	 * Depth-first search: the type's own declared methods first, then each superinterface in
	 * declaration order.
	 */
	private static Method findInterfaceMethod(Class type,String name,Class returnType,int parameterCount,Class[] parameterTypes){
	 Method method=findDeclaredMethod(type,name,returnType,parameterCount,parameterTypes);
	 if(method!=null){
	  return method;
	 }
	 Class[] interfaces=type.getInterfaces();
	 if(interfaces!=null){
	  for(int i=0;i<interfaces.length;i++){
	   Method inherited=findInterfaceMethod(interfaces[i],name,returnType,parameterCount,parameterTypes);
	   if(inherited!=null){
	    return inherited;
	   }
	  }
	 }
	 return null;
	}

	/**
	 * Matches need identical name, return type and parameter classes by identity, so a subtype or
	 * boxed type never matches.
	 */
	private static Method findDeclaredMethod(Class type,String name,Class returnType,int parameterCount,Class[] parameterTypes){
	 for(Method method:type.getDeclaredMethods()){
	  if(method.getName().equals(name)&&method.getReturnType()==returnType){
	   Class[] declared=method.getParameterTypes();
	   if(declared.length==parameterCount){
	    int i=0;
	    while(true){
	     if(i>=parameterCount){
	      return method;
	     }
	     if(declared[i]!=parameterTypes[i]){
	      break;
	     }
	     i++;
	    }
	   }
	  }
	 }
	 return null;
	}

	private static Field findDeclaredField(Class type,String name,Class fieldType){
	 for(Field field:type.getDeclaredFields()){
	  if(field.getName().equals(name)&&field.getType()==fieldType){
	   return field;
	  }
	 }
	 return null;
	}

	/**
	 * The spec holds the owner id and name, then type ids each followed by char 8, where the last
	 * id is the return type. For owner, name, A, B, R, three separators follow the name, so count
	 * is 3 and parameterCount is 2.
	 */
	private static Method resolveMethod(final long descriptor){
	 int index=decrypt(descriptor);
	 Object entry=entries[index];
	 if(entry instanceof String){
	  String spec=decoded[index];
	  int start=spec.indexOf(8);
	  Class owner=resolveClass(Long.parseLong(spec.substring(0,start),36));
	  start++;
	  int end=spec.indexOf(8,start);
	  String name=spec.substring(start,end);
	  int count=-1;
	  int position=end;
	  do{
	   count++;
	   position++;
	  }while((position=spec.indexOf(8,position))>-1);
	  int parameterCount;
	  Class[] parameterTypes=new Class[parameterCount=count-1];
	  // The last type in the list is the return type.
	  Class returnType=null;
	  int offset=end+1;
	  for(int i=0;i<count;i++){
	   int next=spec.indexOf(8,offset);
	   returnType=resolveClass(Long.parseLong(spec.substring(offset,next),36));
	   if(i<parameterCount){
	    parameterTypes[i]=returnType;
	   }
	   offset=next+1;
	  }
	  // Searches declared methods up the superclass chain first, and only then the interfaces of
	  // each class in that chain.
	  Class current=owner;
	  while(true){
	   Method method=findDeclaredMethod(current,name,returnType,parameterCount,parameterTypes);
	   if(method!=null){
	    entries[index]=method;
	    return method;
	   }
	   if(current.getName().equals("java.lang.Object")){
	    break;
	   }
	   if((current=current.getSuperclass())==null){
	    resolveClass(278087669875166L);
	    break;
	   }
	  }
	  Class searched=owner;
	  while(true){
	   Class[] interfaces;
	   if((interfaces=searched.getInterfaces())!=null){
	    for(int i=0;i<interfaces.length;i++){
	     Method method=findInterfaceMethod(interfaces[i],name,returnType,parameterCount,parameterTypes);
	     if(method!=null){
	      entries[index]=method;
	      return method;
	     }
	    }
	   }
	   if(searched.getName().equals("java.lang.Object")){
	    break;
	   }
	   if((searched=searched.getSuperclass())==null){
	    searched=resolveClass(278087669875166L);
	   }
	  }
	  // Reaching here means no match anywhere, and the message spells out the full signature
	  // sought.
	  StringBuffer buffer=new StringBuffer();
	  buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
	    .append(name).append('(');
	  int i=0;
	  while(i<parameterCount){
	   buffer.append(parameterTypes[i].getName());
	   if(++i<parameterCount){
	    buffer.append(", ");
	   }
	  }
	  buffer.append(')');
	  throw new RuntimeException(buffer.toString());
	 }
	 return (Method)entry;
	}

				// Decodes the table entry selected by the descriptor and returns its index.
				private static int decrypt(final long descriptor){
				 // The top bits of the descriptor select the table index. Entries that are already
				 // decoded or already resolved return at once.
				 int x=(int)(descriptor>>>46);
				 if(decoded[x]!=null) return x;
				 Object data=entries[x];
				 if(!(data instanceof String)) return x;
				 // A 6-bit field is mapped through the fixed table to a shift applied to every
				 // mask below.
				 int state2=(int)((descriptor>>>42)&0x3F);
				 switch(state2){
					case 0: state2=2; break;
						case 1: state2=1; break;
						case 2: state2=34; break;
						case 3: state2=47; break;
						case 4: state2=26; break;
						case 5: state2=29; break;
						case 6: state2=51; break;
						case 7: state2=18; break;
						case 8: state2=11; break;
						case 9: state2=25; break;
						case 10: state2=39; break;
						case 11: state2=48; break;
						case 12: state2=15; break;
						case 13: state2=54; break;
						case 14: state2=30; break;
						case 15: state2=53; break;
						case 16: state2=24; break;
						case 17: state2=28; break;
						case 18: state2=43; break;
						case 19: state2=13; break;
						case 20: state2=21; break;
						case 21: state2=5; break;
						case 22: state2=49; break;
						case 23: state2=16; break;
						case 24: state2=46; break;
						case 25: state2=20; break;
						case 26: state2=59; break;
						case 27: state2=37; break;
						case 28: state2=27; break;
						case 29: state2=6; break;
						case 30: state2=44; break;
						case 31: state2=55; break;
						case 32: state2=56; break;
						case 33: state2=22; break;
						case 34: state2=41; break;
						case 35: state2=14; break;
						case 36: state2=4; break;
						case 37: state2=57; break;
						case 38: state2=63; break;
						case 39: state2=12; break;
						case 40: state2=35; break;
						case 41: state2=58; break;
						case 42: state2=10; break;
						case 43: state2=62; break;
						case 44: state2=32; break;
						case 45: state2=7; break;
						case 46: state2=45; break;
						case 47: state2=3; break;
						case 48: state2=52; break;
						case 49: state2=33; break;
						case 50: state2=42; break;
						case 51: state2=36; break;
						case 52: state2=9; break;
						case 53: state2=23; break;
						case 54: state2=38; break;
						case 55: state2=50; break;
						case 56: state2=8; break;
						case 57: state2=40; break;
						case 58: state2=61; break;
						case 59: state2=31; break;
						case 60: state2=0; break;
						case 61: state2=17; break;
						case 62: state2=60; break;
						case 63: state2=19; break;
				 }
				 final int[] masks=new int[6];
				for(int i=0;i<masks.length;i++){
				 // Six 7-bit groups from the low 42 bits, each reduced by the shift modulo 128.
				 // For example, group 5 with shift 9 gives -4 + 128 = 124.
				 int part=(int)((descriptor>>>(7*(5-i)))&127)-state2;
				 if(part<0) part+=128;
				 masks[i]=part;
				}
				 final char[] chars=((String)data).toCharArray();
				for(int i=0;i<chars.length;i++){
				 final int mask=masks[i%masks.length];
				 // Characters are XORed with the masks in rotation, and a zero mask ends decoding,
				 // leaving the remaining characters unchanged.
				 if(mask==0) break;
				 chars[i]^=(char)mask;
				}
				// Cached so each entry is decoded at most once.
				decoded[x]=new String(chars);
				return x;
			}

	private static Field findInterfaceField(Class type,String name,Class fieldType){
	 Field field=findDeclaredField(type,name,fieldType);
	 if(field!=null){
	  return field;
	 }
	 Class[] interfaces=type.getInterfaces();
	 if(interfaces!=null){
	  for(int i=0;i<interfaces.length;i++){
	   Field inherited=findInterfaceField(interfaces[i],name,fieldType);
	   if(inherited!=null){
	    return inherited;
	   }
	  }
	 }
	 return null;
	}

	// Creates a call site that links itself on first invocation.
	private static CallSite bootstrap(MethodHandles.Lookup lookup,String name,MethodType type){
	 // The site starts targeted at link, with lookup, site, name and type bound in front and all
	 // call arguments collected into an Object array, so the first invocation triggers resolution.
	 MutableCallSite site=new MutableCallSite(type);
	 try{
	  site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
	    .asCollector(Object[].class,type.parameterCount()),0,lookup,site,name,type),type));
	  return site;
	 }catch(Exception e){
	  throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
	    .append(type.toString()).toString(),e);
	 }
	}

	/**
	 * Throws any Throwable without declaring it, by relying on erasure of the unchecked cast.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	 throw (T) thrown;
	}

	private static String firstLabel(int key,long descriptor){
	 // Cell 0 caches the call site built by bootstrap for (int, long) to String. A LinkageError
	 // while building is cached too, and get rethrows it on every later call.
	 Linkage linked=Linkage.cells.get(0);
	 if(linked==null){
	  try{
	   linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",labelType()),null);
	  }catch(LinkageError error){
	   linked=Linkage.keep(0,null,error);
	  }
	 }
	 try{
	  return (String)((CallSite)linked.get()).getTarget().invokeExact(key,descriptor);
	 }catch(Throwable thrown){
	  throw Linkage.pass(thrown);
	 }
	}

	/**
	 * Cell 1 caches a handle to a static method of this class with bootstrapType. Reflective
	 * failures are cached as the matching LinkageError.
	 */
	private static MethodHandle bootstrapHandle(){
	 Linkage linked=Linkage.cells.get(1);
	 if(linked==null){
	  try{
	   linked=Linkage.keep(1,MethodHandles.lookup().findStatic(Widget2.class,"",bootstrapType()),null);
	  }catch(ReflectiveOperationException error){
	   linked=Linkage.keep(1,null,Linkage.failure(error));
	  }catch(LinkageError error){
	   linked=Linkage.keep(1,null,error);
	  }
	 }
	 return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType(){
	 Class<?>[] parameters={MethodHandles.Lookup.class,String.class,MethodType.class};
	 return MethodType.methodType(CallSite.class,parameters);
	}

	private static MethodType labelType(){
	 Class<?>[] parameters={int.class,long.class};
	 return MethodType.methodType(String.class,parameters);
	}

	private static String secondLabel(int key,long descriptor){
	 // Same lazy pattern as firstLabel, but with its own site in cell 2.
	 Linkage linked=Linkage.cells.get(2);
	 if(linked==null){
	  try{
	   linked=Linkage.keep(2,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",labelType()),null);
	  }catch(LinkageError error){
	   linked=Linkage.keep(2,null,error);
	  }
	 }
	 try{
	  return (String)((CallSite)linked.get()).getTarget().invokeExact(key,descriptor);
	 }catch(Throwable thrown){
	  throw Linkage.pass(thrown);
	 }
	}

	/**
	 * Cell 3 caches the handle to the linker with linkerType, which bootstrap binds into each new
	 * site.
	 */
	private static MethodHandle linkerHandle(){
	 Linkage linked=Linkage.cells.get(3);
	 if(linked==null){
	  try{
	   linked=Linkage.keep(3,MethodHandles.lookup().findStatic(Widget2.class,"",linkerType()),null);
	  }catch(ReflectiveOperationException error){
	   linked=Linkage.keep(3,null,Linkage.failure(error));
	  }catch(LinkageError error){
	   linked=Linkage.keep(3,null,error);
	  }
	 }
	 return (MethodHandle)linked.get();
	}

	private static MethodType linkerType(){
	 Class<?>[] parameters={MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,
	   Object[].class};
	 return MethodType.methodType(Object.class,parameters);
	}

	// Caches linked call sites and handles, or the error that linking produced.
	private static final class Linkage {
		/**
		 * One cell per cached item. Cells are written only once, through keep.
		 */
		static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value,LinkageError error){
		 this.value=value;
		 this.error=error;
		}

		static Linkage keep(int cell,Object value,LinkageError error){
		 // compareAndSet keeps the first value stored, so racing threads all end up using the same
		 // cached Linkage.
		 cells.compareAndSet(cell,null,new Linkage(value,error));
		 return cells.get(cell);
		}

		Object get(){
		 if(error!=null){
		  throw error;
		 }
		 return value;
		}

		/**
		 * Checks that the bootstrap produced a CallSite whose target type equals the requested
		 * MethodType in arguments[2]. Errors pass through unchanged, and anything else is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap,Object... arguments){
		 try{
		  Object made=bootstrap.invokeWithArguments(arguments);
		  if(!(made instanceof CallSite)){
		   throw new ClassCastException();
		  }
		  if(!((CallSite)made).getTarget().type().equals(arguments[2])){
		   throw new WrongMethodTypeException();
		  }
		  return made;
		 }catch(Error error){
		  throw error;
		 }catch(Throwable thrown){
		  throw new BootstrapMethodError(thrown);
		 }
		}

		static Object constant(MethodHandle bootstrap,Object... arguments){
		 try{
		  // Requires at least two parameters with a Lookup first. The result is then cast to the
		  // class given in arguments[2] by invoking an identity handle.
		  if(bootstrap.type().parameterCount()<2
		    ||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){
		   throw new BootstrapMethodError();
		  }
		  return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
		 }catch(Error error){
		  throw error;
		 }catch(Throwable thrown){
		  throw new BootstrapMethodError(thrown);
		 }
		}

		static LinkageError failure(ReflectiveOperationException thrown){
		 // A LinkageError cause is returned as is. Otherwise the exception type picks the matching
		 // error, defaulting to IncompatibleClassChangeError, with the original cause preferred.
		 if(thrown.getCause() instanceof LinkageError){
		  return (LinkageError)thrown.getCause();
		 }
		 LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
		 if(thrown instanceof IllegalAccessException){
		  error=new IllegalAccessError(thrown.getMessage());
		 }
		 if(thrown instanceof NoSuchMethodException){
		  error=new NoSuchMethodError(thrown.getMessage());
		 }
		 if(thrown instanceof NoSuchFieldException){
		  error=new NoSuchFieldError(thrown.getMessage());
		 }
		 error.initCause(thrown.getCause()==null?thrown:thrown.getCause());
		 return error;
		}

		/**
		 * The same unchecked rethrow as rethrow, used by the label call sites.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		 throw (T) thrown;
		}
	}
}
