package app.linkage;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each class emitter of a class info to a loaded item builder.
 */
public class LayerRegistry {

    private ClassInfo classInfo;
    private Map<ClassEmitter, ItemBuilder> builders = new HashMap<>();

    /**
     * The registry is filled at construction, so emitters must already be present in the class
     * info.
     */
    public LayerRegistry(ClassInfo gameLoader) {
        classInfo = gameLoader;
        populate();
    }

    /**
     * Creates and loads an item builder for each class emitter and stores
     * it under that emitter.
     */
    public void populate() {
        // Calling this again builds new builders and replaces those stored under the same
        // emitters.
        for (ClassEmitter entry : classInfo.emitters) {
            ItemBuilder builder = new ItemBuilder(entry);
            builder.loadItems();
            builders.put(entry, builder);
        }
    }

    /**
     * Returns the live map, so changes by callers alter the registry itself.
     */
    public Map<ClassEmitter, ItemBuilder> getEntries() {
        return builders;
    }
}
