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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MenuScreen extends ModuleFrame {
    private int selectedIndex;
    private OutlinedBox headerPanel;
    private static boolean debugMode;
    private final List<PanelState> entries;
    private final HashMap<ItemSlot, OutlinedBox> cellPanels = new HashMap<>();
    private ItemListPanel model;
    TextElement titleLabel2;
    private static final String[] decodedStrings;
    private static final Object[] resolvedCache = new Object[5];
    static {
        decodedStrings = new String[5];
        initStrings();
        if (isDebugMode()) {
            setDebugMode(true);
        }
    }
    private OutlinedBox itemsPanel;
    private final List<ItemSlot> cells = new ArrayList<>();
    public static boolean isDebugMode() {
        return debugMode;
    }
    public static void setDebugMode(boolean debugMode) {
        MenuScreen.debugMode = debugMode;
    }
    private final HashMap<String, ItemSlot> itemsByName;
    private final OutlinedBox listPanel;
    private OutlinedBox rootPanel;
    private OutlinedBox getBackground2;

    public MenuScreen() {
        super(StringTable.get(3210), false);
        listPanel = new OutlinedBox(false);
        itemsByName = new HashMap<>();
        entries = Arrays.asList(new PanelState[]{new PanelState(276), new PanelState(278), new PanelState(279),
                new PanelState(261), new PanelState(364), new PanelState(368), new PanelState(332),
                new PanelState(344), new PanelState(346), new PanelState(322), new PanelState(322).withDamage(1),
                new PanelState(326), new PanelState(327), new PanelState(373).withDamage(16421),
                new PanelState(373).withDamage(16449), new PanelState(373).withDamage(8258),
                new PanelState(373).withDamage(8259), new PanelState(373).withDamage(16388), new PanelState(282),
                new PanelState(1)});
        selectedIndex = 0;
        getContentPane().setBackground(new Color(45, 45, 45, 200));
        getContentPane().setLayout(new CellLayout2(0, 5, 5000, 1, new Insets(5, 5, 5, 5)));
        getContentPane().setHeight(145);
        setWidth(300);
        setHeight(20);
        buildRoot();
        buildItems();
        buildButtons();
        loadItems();
    }

    private void loadItems() {
        for (Object key:
                ItemStack.registry().keys()) {
            Object itemObj;
            if(VersionInfo.getMinorVersion() == 13){
                itemObj = ItemStack.registry().get((String) key);
            } else {
                Key itemKey = new Key(key);
                itemObj = ItemStack.registry().get(itemKey.getName());
            }

            if(Settings3.ITEM_CLASS.isInstance(itemObj)){
                ItemStack itemStack = new ItemStack(itemObj);

                List<Object> quickMoves = new ArrayList<>();
                if(VersionInfo.getMinorVersion() >= 23){
                    quickMoves = (List<Object>)Resource2.current().values();
                }
                itemStack.collectVariants(itemStack, quickMoves);
                for (Object quickMoveObj:
                        quickMoves) {
                    ItemSlot cell = createCell(itemStack.getId());
                    cell.setItemStack(new ReflectiveHandle(quickMoveObj));
                    String itemStackStr = cell.getItemStack().getText().toLowerCase();
                    itemsByName.put(itemStackStr,cell);
                }


            }
        }
    }
    public static boolean isRelease() {
        return !isDebugMode();}
    private ItemSlot selectedCell;
    private void select(int index) {
        this.selectedIndex = index;
        selectedCell = cells.get(index);

        for (int i = 0; i < cells.size(); i++) {
            ItemSlot slot = cells.get(i);
            try {
                if(i != index){
                    slot.setBorderWidth(0);
                    slot.setBorderColor(accentColor);
                    continue;
                }
            }
            catch (GameException e) {
                throw passThrough(e);
            }
            slot.setBorderColor(Color.BLACK);
        }

        showDetail(index);
    }
    private void clearCells() {
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).clear();
        }
    }
    private void filterList(String query) {
        String lowerQuery = query.toLowerCase();
        if (lowerQuery.equals("")) {
            populateList();
            return;
        }
        listPanel.clear();
        for (Map.Entry<String, ItemSlot> entry : itemsByName.entrySet()) {
            String key = entry.getKey();
            if (key.contains(lowerQuery)) {
                listPanel.add(entry.getValue());
            }
        }
    }
    public void setModel(ItemListPanel model) {
        this.model = model;
        clearCells();
        List list = model.getItems();
        if (list.size() == 9) {
            for (int i = 0; i < cells.size(); i++) {
                cells.get(i).readFromNbt((PanelState) list.get(i));
            }
        }
        select(0);
    }
    private OutlinedBox searchPanel;
    private TextInput searchBox;
    private void buildRoot() {
        this.rootPanel = new OutlinedBox(false);
        this.rootPanel.setHeight(150);
        this.rootPanel.setWidth(300);
        CellLayout2 cp3 = new CellLayout2(5, 0, 1, 2, new Insets(0, 0, 0, 0));
        this.rootPanel.setLayout(cp3);
        buildHeader();
        buildSearch();
        rootPanel.add(headerPanel);
        rootPanel.add(searchPanel);
        addComponent(rootPanel);
    }
    @Override
    public void updateLayout() {
        this.itemsPanel.setBackground(new Color(45, 45, 45, 150));
        super.setResizable(false);
        super.setCollapsible(false);
        super.getBackground().setVisible(false);

        //make sure screen is centered
        CellLayout cp2 = StateFacade.getResolution();
        setPosX((cp2.getScreenWidth() / 2)- (getWidth() / 2.0));
        setPosY((cp2.getScreenHeight() / 2)- (getHeight() / 2.0));

        rootPanel.setHeight(100);
        rootPanel.setWidth(222);
        this.titleLabel2.setWidth(68);
        super.updateLayout();
    }
    private static Field findFieldByKey(long key) {
        int i = decodeString(key);
        Object self = resolvedCache[i];
        if (self instanceof String) {
            String locator = decodedStrings[i];
            int p = 0, e = 0;

            p = e;
            e = locator.indexOf(8);
            Class fieldType = loadClass(Long.parseLong(locator.substring(p, e), 36));
            p = ++e;
            e = locator.indexOf(8, e);
            String fieldName = locator.substring(p, e);

            p = ++e;
            Class declaredTp = loadClass(Long.parseLong(locator.substring(p), 36));

            Field f = null;
            Class c = fieldType;
            while (true){
                f = findDeclaredField8(c,fieldName,declaredTp);
                if (f != null)
                    break;

                Class[] interfaces = c.getInterfaces();
                if(interfaces!= null){
                    for (int ii = 0; ii < interfaces.length; ii++) {
                        Class iface = interfaces[ii];
                        f = findField(iface,fieldName,declaredTp);
                        if (f != null)break;
                    }
                }
                if(f != null)break;
                if (c.getName().equals("java.lang.Object")){
                    break;
                }
                c = c.getSuperclass();
                if(c == null){
                    c = loadClass(239551856176348l);
                }
            }
            if (f != null) {
                resolvedCache[i] = f;
                return f;
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ");
            stringBuffer.append(fieldType.getName());
            stringBuffer.append(' ');
            stringBuffer.append(declaredTp.getName());
            stringBuffer.append(' ');
            stringBuffer.append(fieldName);
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Field) self;
    }
    private ItemSlot createCell(int scene) {
        ItemSlot cell = new ItemSlot(scene,true);
        cell.setOutlined(false);
        cell.setHeight(22);
        cell.setWidth(22);
        cell.setBackground(Color.BLACK);
        cell.setOnClick(new CellAction2(this,cell));
        return cell;
    }
    private void populateList() {
        listPanel.clear();
        for (PanelState entry:
             entries) {
            ItemSlot cell = createCell(0);
            cell.readFromNbt(entry);

            listPanel.add(cell);
        }
    }
    private void buildSearch() {
        this.searchPanel = new OutlinedBox(true);
        CellLayout2 cp3 = new CellLayout2(0, 0, 5000, 1, new Insets(0, 0, 0, 0));
        this.searchPanel.setLayout(cp3);
        this.searchPanel.setOutlined(false);
        this.searchPanel.setBackground(new Color(45, 45, 45, 240));

        searchPanel.setHeight(100);
        searchPanel.setWidth(150);
        OutlinedBox searchTitle = new OutlinedBox(false);
        CellLayout2 cp4 = new CellLayout2(2, 0, 1, 2, new Insets(0, 0, 0, 0));
        searchTitle.setLayout(cp4);
        searchBox = new ParserFilter(this);
        searchBox.setWidth(100);
        searchBox.setHeight(12);
        searchBox.setText(stringSite0(3212, 343771774123953L));
        searchTitle.add(searchBox);
        searchPanel.add(searchTitle);

        //List panel wrapped in scroll pane
        ScrollPane wrapper = new ScrollPane(false);
        wrapper.setHeight(88);

        CellLayout2 cp2 = new CellLayout2(2, 2, 5000, 6, new Insets(2, 2, 2, 2));
        listPanel.setLayout(cp2);
        wrapper.setContent(listPanel);
        searchPanel.add(wrapper);
        populateList();
    }
    @Override
    public void draw(boolean matrix) {
        super.draw(false);
    }
    private void showDetail(int index) {
        if(model == null)return;
        PanelState entry = (PanelState) model.getItems().get(index);
        titleLabel2.setText(stringSite2(3213, 343771774123953L)+(index+1));
        getBackground2.clear();
        getBackground2.add(entry.createView());
    }
    private void buildButtons() {
        OutlinedBox buttonRow = new OutlinedBox(false);
        CellLayout2 cp2 = new CellLayout2(2, 0, 1, 2, new Insets(0, 60, 0, 0));
        buttonRow.setLayout(cp2);
        buttonRow.setWidth(305);
        buttonRow.setHeight(20);
        TextButton button = new TextButton(stringSite1(3211, 343771774123953L), true);
        button.setWidth(100);
        button.setHeight(20);
        button.setOutlined(false);
        buttonRow.add(button);
        button.setOnClick(new ButtonAction(this));
        addComponent(buttonRow);
    }
    // Builds a call site whose target resolves the real handle on first invocation
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType invokedType) {
        CallSite site = null;
        final MutableCallSite callSite = new MutableCallSite(invokedType);
        try {
            final MethodHandle collected = MethodHandles.insertArguments(bootstrapHandle1()
                    .asCollector(Object[].class, invokedType.parameterCount()), 0, caller, callSite, name, invokedType);
            callSite.setTarget(MethodHandles.explicitCastArguments(collected, invokedType));

            site = callSite;
        }
        catch (final Exception e) {
            throw new RuntimeException(""+" : "+name+" : "+invokedType.toString(),e);
        }
        return site;
    }
    private static Method findMethodByKey(long key) {
        int i = decodeString(key);
        Object self = resolvedCache[i];
        if (self instanceof String) {
            String locator = decodedStrings[i];
            int p = 0, e = 0;
            p = e;
            e = locator.indexOf(8);
            Class methodType = loadClass(Long.parseLong(locator.substring(p, e), 36));
            p = ++e;
            e = locator.indexOf(8, e);
            String methodName = locator.substring(p, e);

            // Count the remaining type parts: parameter types followed by the return type
            int cc = -1;
            int e2 = e;
            do {
                cc++;e2++;
                e2 = locator.indexOf(8, e2);
            }while(e2 > -1);
            int cc2 = cc - 1;
            Class[] args = new Class[cc2];

            Class returnType = null;
            int p2 = e + 1;
            for(int n = 0; n < cc; n++){
                int e3 = locator.indexOf('\b',p2);
                Class messageType = loadClass(Long.parseLong(locator.substring(p2,e3),36));
                p2 = ++e3;
                if(n < cc2)args[n] = messageType;
                else returnType = messageType;
            }
            Method m = null;
            Class c = methodType;
            while (true) {
                m = findDeclaredMethod8(c, methodName, returnType, cc2, args);

                if (m != null)
                    break;
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                c = c.getSuperclass();
                if(c == null){
                    loadClass(239551856176348l);
                    break;
                }
            }
            if (m == null) {
                Class borrowed = methodType;
                while (true){
                    Class[] interfaces = borrowed.getInterfaces();
                    if(interfaces!= null){
                        for (int ii = 0; ii < interfaces.length; ii++) {
                            Class iface = interfaces[ii];

                            m = findMethod(iface,methodName,returnType,cc2,args);
                            if (m != null) {
                                resolvedCache[i] = m;
                                return m;
                            }
                        }
                    }
                    if (borrowed.getName().equals("java.lang.Object")){
                        break;
                    }
                    borrowed = borrowed.getSuperclass();
                    if(borrowed == null){
                        borrowed = loadClass(239551856176348l);
                    }
                }
            }else{
                resolvedCache[i] = m;
                return m;
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ");
            stringBuffer.append(methodType.getName());
            stringBuffer.append(' ');
            stringBuffer.append(returnType.getName());
            stringBuffer.append(' ');
            stringBuffer.append(methodName);
            stringBuffer.append('(');
            for(int ii = 0; ii < cc2;){
                stringBuffer.append(args[ii].getName());
                if(++ii < cc2){
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) self;
    }
    private void buildHeader() {
        this.headerPanel = new OutlinedBox(true);
        CellLayout2 cp3 = new CellLayout2(0, 0, 2, 1, new Insets(0, 0, 0, 0));
        this.headerPanel.setLayout(cp3);
        this.headerPanel.setOutlined(false);
        this.headerPanel.setBackground(new Color(45, 45, 45, 240));

        headerPanel.setHeight(100);
        headerPanel.setWidth(68);
        titleLabel2 = new TextElement("", Fonts.DEFAULT, 1.0);
        titleLabel2.setHeight(12);
        titleLabel2.setWidth(68);
        headerPanel.add(titleLabel2);

        //make detail panel
        getBackground2 = new OutlinedBox(false);
        CellLayout2 cp4 = new CellLayout2(0, 0, 1, 1, new Insets(0, 0, 0, 0));
        getBackground2.setLayout(cp4);
        headerPanel.add(getBackground2);
    }
    private void buildItems() {
        this.itemsPanel = new OutlinedBox(true);
        CellLayout2 cp4 = new CellLayout2(2, 0, 1, 9, new Insets(2, 2, 2, 2));
        this.itemsPanel.setLayout(cp4);
        this.itemsPanel.setOutlined(false);
        this.itemsPanel.setBackground(new Color(45, 45, 45, 240));

        itemsPanel.setHeight(35);
        itemsPanel.setWidth(305);

        for(int index = 0; index < 9; index++){
            final ItemSlot cell = new ItemSlot(0,true);
            cell.setOutlined(false);
            cell.setHeight(22);
            cell.setWidth(22);
            cell.setBackground(Color.BLACK);
            OutlinedBox cellPanel = new OutlinedBox(false);
            CellLayout2 cp2 = new CellLayout2(0, 0, 1, 1, new Insets(0, 0, 0, 0));
            cellPanel.setLayout(cp2);
            cellPanel.setHeight(22);
            cellPanel.setWidth(22);
            cellPanel.add(cell);
            cellPanels.put(cell,cellPanel);

            itemsPanel.add(cellPanel);
            cells.add(cell);
            final int i = index;
            cell.setOnClick(new CellAction(this,i,cell));
        }
        select(0);

        addComponent(itemsPanel);
    }
    private static Class loadClass(long key) {
        Object obj = null;
        int i = decodeString(key);
        obj = resolvedCache[i];
        try {
            if (obj instanceof String) {
                Class self = Class.forName(decodedStrings[i]);
                resolvedCache[i] = self;
                return self;
            }
        }catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        return (Class)obj;
    }
    private static Field findField(Class clazz, String fieldName, Class type) {
        Field f = null;
        Class c = clazz;
        f = findDeclaredField8(c,fieldName,type);
        if(f != null)return f;
        Class[] interfaces = c.getInterfaces();
        if(interfaces!= null){
            for (int ii = 0; ii < interfaces.length; ii++) {
                Class i = interfaces[ii];
                f = findField(i,fieldName,type);
                if (f != null)return f;
            }
        }
        return f;
    }

    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    // Decodes the XOR-masked entry whose index and key bytes are packed into the given key
    private static int decodeString(long key) {
        int index = (int)(key >>> 64 - 18);
        if (decodedStrings[index] != null) {
            return index;
        }

        Object resolved = resolvedCache[index];
        if (!(resolved instanceof String)) {
            return index;
        }

        int len = 6;
        int nz = (int) (key >>> 42 & 63);
        int bias = 15;
        switch(nz) {
            case 0 -> bias = 48;
            case 1 -> bias = 59;
            case 2 -> bias = 7;
            case 3 -> bias = 47;
            case 4 -> bias = 56;
            case 5 -> bias = 20;
            case 6 -> bias = 0;
            case 7 -> bias = 6;
            case 8 -> bias = 13;
            case 9 -> bias = 21;
            case 10 -> bias = 31;
            case 11 -> bias = 30;
            case 12 -> bias = 32;
            case 13 -> bias = 45;
            case 14 -> bias = 23;
            case 15 -> bias = 34;
            case 16 -> bias = 14;
            case 17 -> bias = 24;
            case 18 -> bias = 17;
            case 19 -> bias = 40;
            case 20 -> bias = 33;
            case 21 -> bias = 63;
            case 22 -> bias = 11;
            case 23 -> bias = 49;
            case 24 -> bias = 3;
            case 25 -> bias = 10;
            case 26 -> bias = 60;
            case 27 -> bias = 61;
            case 28 -> bias = 39;
            case 29 -> bias = 12;
            case 30 -> bias = 1;
            case 31 -> bias = 22;
            case 32 -> bias = 35;
            case 33 -> bias = 36;
            case 34 -> bias = 8;
            case 35 -> bias = 25;
            case 36 -> bias = 16;
            case 37 -> bias = 27;
            case 38 -> bias = 5;
            case 39 -> bias = 41;
            case 40 -> bias = 29;
            case 41 -> bias = 58;
            case 42 -> bias = 19;
            case 43 -> bias = 42;
            case 44 -> bias = 62;
            case 45 -> bias = 54;
            case 46 -> bias = 37;
            case 47 -> bias = 4;
            case 48 -> bias = 2;
            case 49 -> bias = 53;
            case 50 -> bias = 43;
            case 51 -> bias = 51;
            case 52 -> bias = 52;
            case 53 -> bias = 28;
            case 54 -> bias = 50;
            case 55 -> bias = 38;
            case 56 -> bias = 55;
            case 57 -> bias = 26;
            case 58 -> bias = 57;
            case 59 -> bias = 18;
            case 60 -> bias = 46;
            case 61 -> bias = 44;
            case 62 -> bias = 9;
        }

        int[] fprimes = new int[len];
        for (int i = 0; i < len; i++) {

            fprimes[i] = (int)(key >>> (7 * (5 - i)) & 127) - bias;
            if (fprimes[i] < 0) {
                fprimes[i] += 128;
            }

        }

        char[] arr = ((String) resolved).toCharArray();

        int k = 0;
        for (char obf:
                arr) {
            int next = fprimes[k % fprimes.length];
            if(next == 0){
                break;
            }
            arr[k] = (char)(arr[k] ^ next);
            k++;
        }

        decodedStrings[index] = new String(arr);
        return index;
    }
    private static GameException passThrough(GameException e) {
        return e;}
    private static Method findDeclaredMethod8(Class self, String methodName, Class returnType, int j, Class[] args) {
        Method[] decls = self.getDeclaredMethods();

        candidates: for (Method m:
                decls) {
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] types = m.getParameterTypes();
                if (types.length != j) {
                    continue;
                }
                for (int pi = 0; pi < j; pi++) {
                    if (types[pi] != args[pi]) {
                        continue candidates;
                    }
                }
                return m;
            }
        }
        return null;
    }
    private static Field findDeclaredField8(Class self, String fieldName, Class type) {
        Field[] fields = self.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(fieldName) && f.getType() == type) {
                return f;
            }
        }

        return null;
    }

    private static Method findMethod(Class clazz, String methodName, Class returnType, int i, Class[] cc2) {
        Method m = null;
        Class c = clazz;
        m = findDeclaredMethod8(c,methodName,returnType,i,cc2);
        if(m != null)return m;
        Class[] interfaces = c.getInterfaces();
        if(interfaces!= null){
            for (int ii = 0; ii < interfaces.length; ii++) {
                Class iface = interfaces[ii];
                m = findMethod(iface,methodName,returnType,i,cc2);
                if (m != null)return m;
            }
        }

        return m;
    }
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup2,MutableCallSite callSite,String type,final MethodType invokedType, long k) {
        Class clazz = null; String name = null; Class returnType = null, paramTypes[] = null;
        MethodHandle result = null;
        Method method = null;
        final char ft = type.charAt(0);
        Field field = null;
        try {
            if(ft == '\u00eb' || ft == '\u00ea' || ft == 'h' || ft == 'k'){
                field = findFieldByKey(k);
                clazz = field.getDeclaringClass();
                name = field.getName();
                returnType = field.getType();
                if(ft == '\u00eb'){
                    result = lookup2.findGetter(clazz,name,returnType);
                }else if(ft == '\u00ea'){
                    result = lookup2.findSetter(clazz,name,returnType);
                }else if(ft == 'h') {
                    result = lookup2.findStaticGetter(clazz,name,returnType);
                }else {
                    result = lookup2.findStaticSetter(clazz,name,returnType);
                }
            }else{
                method = findMethodByKey(k);
                clazz = method.getDeclaringClass();
                name = method.getName();
                returnType = method.getReturnType();
                paramTypes = method.getParameterTypes();

                MethodType methodType = MethodType.methodType(returnType, paramTypes);
                if(ft == 'Q'){
                    result = lookup2.findStatic(clazz,name,methodType);
                }else if(ft == '\u00c0'){
                    result = lookup2.findVirtual(clazz,name,methodType);
                } else{
                    result = lookup2.findSpecial(clazz,name,methodType,clazz);

                }
            }

            result = MethodHandles.dropArguments(result,invokedType.parameterCount()-1,long.class);
        }catch (final Exception ex) {
            String locator = ex.getClass().getName()+" : "+((field!=null) ?field.toString()
                    :(method!=null) ?method.toString():" null ")+" : "+ex.toString();
            throw new RuntimeException(locator);
        }
        return result;
    }

    static void clearAllCells(MenuScreen screen) {
        screen.clearCells();
    }

    static ItemListPanel modelOf(MenuScreen screen) {
        return screen.model;
    }

    static TextInput searchBoxOf(MenuScreen screen) {
        return screen.searchBox;
    }

    static int selectedIndexOf(MenuScreen screen) {
        return screen.selectedIndex;
    }

    static void applyFilter(MenuScreen screen, String query) {
        screen.filterList(query);
    }

    static ItemSlot selectedCellOf(MenuScreen screen) {
        return screen.selectedCell;
    }

    static void selectCell(MenuScreen screen, int index) {
        screen.select(index);
    }

    static void showCellDetail(MenuScreen screen, int index) {
        screen.showDetail(index);
    }

    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }


        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(error.getMessage());
                }

                failure.initCause(error.getCause() == null ? error : error.getCause());
                return (LinkageError)failure;
            }
        }


        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
    private static Object invokeBootstrap(MethodHandles.Lookup caller,
                                                  MutableCallSite cs, final String name, final MethodType invokedType, Object[] args) {
        try {
            MethodHandle methodHandle = makeHandle(caller,cs,name,invokedType,(Long)args[args.length-1]);
            cs.setTarget(MethodHandles.explicitCastArguments(methodHandle,invokedType));

            return methodHandle
                    .asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    private static final String stringSite0(int constIndex, long callerStackInfo) {
        CallSiteLink cell = CallSiteLink.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constIndex, callerStackInfo);
        } catch (Throwable target1) {
            throw CallSiteLink.pass(target1);
        }
    }
    private static MethodHandle bootstrapHandle0() {
        CallSiteLink cell = CallSiteLink.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(MenuScreen.class,"",bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType0() {
        Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        java.lang.invoke.MethodType siteType = java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
        return siteType;
    }
    private static final MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        java.lang.invoke.MethodType siteType = java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
        return siteType;
    }
    private static final String stringSite1(int constIndex, long callerStackInfo) {
        CallSiteLink cell = CallSiteLink.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constIndex, callerStackInfo);
        } catch (Throwable target2) {
            throw CallSiteLink.pass(target2);
        }
    }
    private static final String stringSite2(int constIndex, long callerStackInfo) {
        CallSiteLink cell = CallSiteLink.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constIndex, callerStackInfo);
        } catch (Throwable target3) {
            throw CallSiteLink.pass(target3);
        }
    }
    private static MethodHandle bootstrapHandle1() {
        CallSiteLink cell = CallSiteLink.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLink.keep(4, MethodHandles.lookup().findStatic(MenuScreen.class,"",invokeType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteLink.keep(4, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLink.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        java.lang.invoke.MethodType siteType = java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
        return siteType;
    }
}
