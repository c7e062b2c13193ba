/*
 * Looks up the target's attribute values by key and exposes the target's key as a ServiceHandle. A
 * stored key with the same runtime class as the wrapped key is preferred over an equality match.
 */
package app.linkage;

import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

public class AttributeMap extends ReflectiveBridge {
    public AttributeMap(Object target) {
        super(target);
    }

    /**
     * Gets the value for `key`, matching keys by class first.
     */
    public Object getValueFor(KeyHandle key) {
        ImmutableMap map = Runtime.current().attributes.getValues(target);
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Object entry = iterator.next();
            // Keys of another class are skipped, and the first same-class key in iteration order
            // returns its value, even when a different same-class key is the equal one.
            if (!entry.getClass().equals(key.unwrap().getClass())) continue;
            return map.get(entry);
        }
        if (map.containsKey(key.unwrap())) {
            return map.get(key.unwrap());
        }
        return null;
    }

    /**
     * Gets the key view.
     */
    public ServiceHandle getKeyView() {
        return new ServiceHandle(Runtime.current().attributes.getKey(target));
    }

}
