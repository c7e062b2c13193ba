/*
 * Keeps one loaded GlyphEntry per name and size in a static map, created on first request by
 * prepare. drawGlyphs ensures its entry exists, then draws it with frequency and elapsed values
 * taken from StateFacade's program view. It also holds a settable Widget4 array, set to null at
 * class load.
 */
package app.linkage;

import java.util.HashMap;

public class GlyphCache {
    private static Widget4[] tables;
    
    /**
     * Shared and unsynchronized; lookups rely on NamedIndex equality and hashing.
     */
    static HashMap<NamedIndex, GlyphEntry> cache = new HashMap<>();
    
    static {
        setTables(null);
    }
    
    public static Widget4[] getTables() {
        return tables;
    }
    
    public static void prepare(final String fontName, final int size) {
        final NamedIndex index = new NamedIndex(fontName, size);
        try {
            // Check-then-create, so a repeat request for the same name and size loads nothing.
            if (!cache.containsKey(index)) {
                createEntry(index);
            }
        }
        catch (GameException anObject) {
            throw passThrough(anObject);
        }
    }
    
    private static void createEntry(final NamedIndex index) {
        final GlyphEntry entry = new GlyphEntry();
        entry.load(index.name, index.getIndex());
        GlyphCache.cache.put(index, entry);
    }
    
    public static void drawGlyphs(final String text, final float x, final float y, final int size) {
        try {
            final NamedIndex index = new NamedIndex(text, size);
            // The text is used as the font name; prepare runs first so the get below finds an
            // entry.
            prepare(text, size);
            final int frequency = StateFacade.getProgramView().getFrequency(text);
            final int elapsed = StateFacade.getProgramView().getElapsed(text);
            final GlyphEntry entry = GlyphCache.cache.get(index);
            entry.draw(x, y, frequency, elapsed);
        }
        catch (Exception exception) {
            Client.handleException(exception);
        }
    }
    
    public static void setTables(final Widget4[] newTables) {
        GlyphCache.tables = newTables;
    }

    private static GameException passThrough(GameException anObject) {
        return anObject;
    }
}
