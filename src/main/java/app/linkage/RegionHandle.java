/*
 * Wraps a region target and forwards each call, with the handle inherited from ReflectiveBridge,
 * to Runtime.get().regions, either directly or through NativeApi. Many methods check
 * GameLifecycle.getVersion() first and choose a different call or return value by version. Version
 * 13 has its own paths for filling and block state, and above 13 ranges become block-position
 * lookups. From 35 on, item lists are built from the entries iterable, entity queries and sweeps
 * use newer argument shapes, and some getters return null. Single results from the runtime are
 * wrapped in thin objects such as Span, Entity2 and HitResult before being returned.
 */
package app.linkage;

import java.util.List;

public class RegionHandle extends ReflectiveBridge {
    private static String[] labels;
    static {
        if(getLabels() == null) {
        } else {
            setLabels(new String[2]);
        }
    }
    public RegionHandle(Object target) {
        super(target);
    }
    public static void setLabels(String[] items){ labels = items;}

    public RegionInfo getInfo() {
        // Versions above 35 return null without calling the runtime; version 35 itself still goes
        // to NativeApi.getInfo.
        if (GameLifecycle.getVersion() > 35) {
            return null;
        }
        return new RegionInfo(NativeApi.getInfo(Runtime.get().regions, handle));
    }

    public Span getRegion(BlockPos pos) {
        // pos is unwrapped so the runtime receives its underlying object, and a new Span wraps the
        // result on every call.
        return new Span(Runtime.get().regions.getRegion(handle, pos.unwrap()));
    }

    public AttributeMap getShape(BlockPos entity) {
        Object key = entity.unwrap();
        return new AttributeMap(Runtime.get().regions.getShape(handle, key));
    }

    public int getCount(int x, int fill, int args) {
        return NativeApi.getCount(Runtime.get().regions, handle, x, fill, args);
    }

    // Keeps only the elements of the configured instance type.
    private List collectInstances() {
        // Elements keep the order in which the entries iterable yields them; if none match, an
        // empty list is returned, not null.
        java.lang.Iterable source = Runtime.get().regions.entries(handle);
        java.util.List result = new java.util.ArrayList<>();
        for(Object element : source) {
            if(Settings3.instanceType.isInstance(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public boolean fillRegion(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Only version 13 takes the six-integer native call; every other version packs the corners
        // into two BlockPos values and uses fillBetween, so callers pass the same minimum and
        // maximum either way.
        if (GameLifecycle.getVersion() == 13)
            return NativeApi.fillRegion(Runtime.get().regions, handle, minX, minY, minZ, maxX, maxY, maxZ);
        return NativeApi.fillBetween(Runtime.get().regions, handle, BlockPos.of(minX, minY, minZ), BlockPos.of(maxX, maxY, maxZ));
    }


    public Entity2 getEntry(int fill) {
        // Reads through NativeApi and wraps the result in a new Entity2; ParticleHost overrides
        // this to read from particles instead.
        return new Entity2(NativeApi.getEntry(Runtime.get().regions, handle, fill));
    }

    public void setSeed(long x) {
        Runtime.get().regions.setSeed(handle, x);
    }

    public void setDepth(float x) {
        Runtime.get().regions.setDepth(handle, x);
    }

    public float getHeight() {
        return Runtime.get().regions.getHeight(handle);
    }

    public void setWidth(float x) {
        Runtime.get().regions.setWidth(handle, x);
    }

    public Span getRange(int x, int y) {
        // Above version 13 the two ints become x and z of a block position with y fixed at 0, so
        // getRange(4, 7) asks getRegion for (4, 0, 7); version 13 and below use the runtime's
        // two-argument getRange.
        if(GameLifecycle.getVersion() > 13) {
            return getRegion(BlockPos.of(x, 0, y));
        } else {
            return new Span( Runtime.get().regions.getRange(handle, x, y));
        }

    }

    private List collectAll() {
        // Copies every element of the entries Iterable into a new list in iteration order, which
        // getItems returns from version 35.
        java.lang.Iterable source = Runtime.get().regions.entries(handle);
        java.util.List result = new java.util.ArrayList<>();
        for(Object element : source) {
            result.add(element);
        }
        return result;
    }

    public float getMass() {
        return Runtime.get().regions.getMass(handle);
    }

    public float getSpeed() {
        return Runtime.get().regions.getSpeed(handle);
    }

    public static String[] getLabels() {
        return labels;
    }

    public void setSpeed(float x) {
        Runtime.get().regions.setSpeed(handle, x);
    }

    public void fill(int startX, int startY, int startZ, int endX, int endY, int endZ) {
        NativeApi.fill(Runtime.get().regions, handle, startX, startY, startZ, endX, endY, endZ);
    }

    public List listAll() {
        // Returns the runtime's list as it is, with no version check, unlike getItems.
        return Runtime.get().regions.listAll(handle);
    }

    public ServiceHandle getStateAt(double x, double y, double z) {
        // Version 13 reads the state directly after casting each coordinate to int, which
        // truncates toward zero, so (-1.5, 64.9, 2.2) becomes (-1, 64, 2); other versions build a
        // BlockPos from the doubles and take the key view of the shape lookup, the same path
        // getShape uses.
        if(GameLifecycle.getVersion() == 13) {
            return new ServiceHandle(Runtime.get().regions.getStateAt(handle, (int) x, (int) y, (int) z));
        }
        BlockPos entity = BlockPos.ofDoubles(x, y, z);
        Object key = entity.unwrap();
        return new AttributeMap(Runtime.get().regions.getShape(handle, key)).getKeyView();
    }

    public ServiceHandle getStateAtBlock(int x, int y, int z) {
        // Same split as getStateAt, but the integer coordinates need no cast on version 13.
        if(GameLifecycle.getVersion() == 13) {
            return new ServiceHandle(Runtime.get().regions.getStateAt(handle, x, y, z));
        }
        BlockPos entity = BlockPos.of(x, y, z);
        Object key = entity.unwrap();
        return new AttributeMap(Runtime.get().regions.getShape(handle, key)).getKeyView();
    }

    public boolean contains(BlockPos entity) {
        Object key = entity.unwrap();
        return Runtime.get().regions.contains(handle, key);
    }

    public boolean isEmpty() {
        return NativeApi.isEmpty(Runtime.get().regions, handle);
    }

    public void setTime(long fill) {
        Runtime.get().regions.setTime(handle, fill);
    }

    public float getDensity() {
        return Runtime.get().regions.getDensity(handle);
    }

    public List findEntities(Entity2 entity, BoundingBox entity2) {
        try {
            // From version 35 the runtime takes an extra fourth argument, passed as null here;
            // older versions use the three-argument findEntities.
            if(GameLifecycle.getVersion() >= 35) {
                return  Runtime.get().regions.findEntitiesMatching(handle, entity.unwrap(), entity2.unwrap(), null);
            }
        } catch (GameException e) {
            throw rethrow(e);
        }
        return  Runtime.get().regions.findEntities(handle, entity.unwrap(), entity2.unwrap());
    }

    public List getItems() {
        try {
            // From version 35 the list is built by copying the entries iterable; earlier versions
            // ask the runtime for it directly.
            if(GameLifecycle.getVersion() >= 35) {
                return collectAll();
            }
        } catch (GameException e) {
            throw rethrow(e);
        }
        return Runtime.get().regions.getItems(handle);
    }

    public Level2 getLevel() {
        try {
            // From version 35 no level is looked up and null is returned, so callers must handle a
            // null result.
            if ( GameLifecycle.getVersion() >= 35) {
                return null;
            }
        } catch (GameException e) {
            throw rethrow(e);
        }
        return new Level2(Runtime.get().regions.getLevel(handle));
    }

    public SelectionHandle getSelection() {
        return new SelectionHandle(Runtime.get().regions.getSelection(handle));
    }

    public Span getSpan(int min, int max) {
        return new Span(NativeApi.getSpan(Runtime.get().regions, handle, min, max));
    }

    public boolean isInside(int fill, int args, int entity) {
        return NativeApi.isInside(Runtime.get().regions, handle, fill, args, entity);
    }

    public Tile getTile(BlockPos pos) {
        return new Tile(Runtime.get().regions.getTile(handle, pos.unwrap()));
    }


    public List getVisible() {
        try {
            if (GameLifecycle.getVersion() >= 35) {
                // From version 35 visibility is worked out locally by keeping entries of
                // Settings3.instanceType; earlier versions ask the runtime.
                return collectInstances();
            }
        } catch (GameException e) {
            throw rethrow(e);
        }
        return Runtime.get().regions.getVisible(handle);
    }

    /**
     * Hands back the same exception so catch blocks can write throw rethrow(e) and the compiler
     * sees that the branch ends there.
     */
    private static GameException rethrow(GameException e) {
        return e;
    }

    public void setDensity(float fill) {
        Runtime.get().regions.setDensity(handle, fill);
    }

    public void setStack(Entity2 fill) {
        try {
            // From version 35 kill is called on the entity before it is stored; earlier versions
            // store it unchanged, and both end in the same NativeApi.setStack call.
            if(GameLifecycle.getVersion() >= 35) {
                fill.kill();
                NativeApi.setStack(Runtime.get().regions, handle, fill.unwrap());
                return;
            }
        } catch (GameException e) {
            throw rethrow(e);
        }
        NativeApi.setStack(Runtime.get().regions, handle, fill.unwrap());
    }

    public List queryEntities(Entity2 entity, BoundingBox entity2) {
        if(GameLifecycle.getVersion() >= 35) {
            java.util.List items = new java.util.ArrayList();
            // From version 35 the runtime result is treated as a Stream and drained once with
            // toArray; each element is wrapped in Result and its bounds rewrapped as a
            // BoundingBox, so the list holds BoundingBox objects.
            java.lang.Object rawData = Runtime.get().regions.queryEntities(handle, entity.unwrap(), entity2.unwrap());
            java.util.stream.Stream stream = (java.util.stream.Stream)rawData;
            Object[] outputs = stream.toArray();
            for(Object output : outputs){
                Result entry = new Result(output);
                items.add(new BoundingBox(entry.bounds().unwrap()));
            }
            return items;
        }
        // Before version 35 the runtime result is cast straight to a List and returned without
        // conversion.
        return (List) Runtime.get().regions.queryEntities(handle, entity.unwrap(), entity2.unwrap());
    }

    public HitResult sweep(Vec32 start, Vec32 end, boolean includeBlocks, boolean includeFluids, boolean respectCollisions, Entity2 context) {
        if(GameLifecycle.getVersion() >= 35) {
            Interaction collisionContext;
            // includeFluids wins over respectCollisions: fluids true gives fluidMode whatever the
            // collision flag is, fluids false with collisions true gives collisionMode, and both
            // false gives plainMode.
            if(includeFluids) {
                collisionContext = Interaction.fluidMode();
            } else {
                if(respectCollisions) {
                    collisionContext = Interaction.collisionMode();
                } else {
                    collisionContext = Interaction.plainMode();
                }
            }
            Mode hitMode;
            // includeBlocks alone picks the hit mode, blockMode when true and plainMode otherwise.
            if (includeBlocks) {
                hitMode = Mode.blockMode();
            } else {
                hitMode = Mode.plainMode();
            }
            // The chosen modes, both endpoints and the context entity are packed into one
            // SweepArgs value, whose unwrapped form is the single argument passed to the runtime's
            // sweep.
            SweepArgs args = SweepArgs.create(start, end, collisionContext, hitMode, context);
            return new HitResult(Runtime.get().regions.sweep(handle, args.unwrap()));
        }
        // Before version 35 the three flags and unwrapped endpoints go straight to rayTrace, and
        // context is not used.
        return new HitResult(Runtime.get().regions.rayTrace(handle, start.unwrap(), end.unwrap(), includeBlocks, includeFluids, respectCollisions));

    }

}
