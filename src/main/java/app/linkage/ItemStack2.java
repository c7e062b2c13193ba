/*
 * Holds one item stack: an item id, amount, durability and a map from enchantment id to level.
 * Stacks are read from or written to a PacketBuffer in one fixed order: three ints, a length, then
 * one pair of shorts per enchantment. write mirrors the reading constructor field for field.
 */
package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemStack2{
    private final int itemId;
    private final int amount;
    private final int durability;
    private final Map<Short, Short> enchantments;
    private static String key;

    static {
        // The shared static key falls back to a fixed default when nothing has set it yet.
        if (getKey() == null) {
            setKey("UKNC8b");
        }
    }

    public ItemStack2(PacketBuffer buf){
        this.itemId = buf.readInt();
        this.amount = buf.readInt();
        this.durability = buf.readInt();

        // LinkedHashMap keeps read order, so write emits the pairs in the order they arrived.
        enchantments = new LinkedHashMap<>();
        int enchCount = buf.readLength();
        // The limit is 65536, the number of distinct short values; a repeated enchantment id
        // overwrites the earlier level, so the map can end up smaller than the count read.
        if (enchCount > Short.MAX_VALUE - Short.MIN_VALUE + 1) {
            throw new IllegalArgumentException("Enchantment count out of range: " + enchCount);
        }
        for (int i = 0; i < enchCount; i++) {
            short e = buf.readShort();
            short lvl = buf.readShort();
            enchantments.put(e, lvl);
        }
    }

    public Map<Short, Short> getEnchantments() {
        return enchantments;
    }

    public static void setKey(String key) {
        ItemStack2.key = key;
    }

    public static String getKey() {
        return key;
    }

    public int getItemId() {
        return itemId;
    }

    public void write(PacketBuffer buf){
        buf.writeInt(itemId);
        buf.writeInt(amount);
        buf.writeInt(durability);
        buf.writeLength(enchantments.size());
        for (Map.Entry<Short, Short> enchant : enchantments.entrySet()) {
            buf.writeShort(enchant.getKey().shortValue());
            buf.writeShort(enchant.getValue().shortValue());
        }
    }

    /**
     * Keeps the given map reference itself, so later changes made by the caller show in
     * getEnchantments and in write.
     */
    public ItemStack2(int itemId, int amount,int durability, Map<Short, Short> enchantments){
        this.itemId = itemId;
        this.amount = amount;
        this.durability = durability;
        this.enchantments = enchantments;
    }

    public int getDurability() {
        return durability;
    }

    public int getAmount() {
        return amount;
    }
}
