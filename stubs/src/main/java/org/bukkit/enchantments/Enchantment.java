// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** A fixed registry of a few enchantments, identified by their minecraft keys. */
public class Enchantment {

    // Declared before the constants: static fields initialise in source order and every constant
    // registers itself here.
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment SHARPNESS = register("sharpness");
    public static final Enchantment POWER = register("power");
    public static final Enchantment EFFICIENCY = register("efficiency");
    public static final Enchantment FORTUNE = register("fortune");
    public static final Enchantment UNBREAKING = register("unbreaking");
    public static final Enchantment MENDING = register("mending");
    public static final Enchantment SILK_TOUCH = register("silk_touch");
    public static final Enchantment FIRE_ASPECT = register("fire_aspect");
    public static final Enchantment LOOTING = register("looting");
    public static final Enchantment PROTECTION = register("protection");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment register(String key) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key));
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    /** Returns null for a key that is not registered. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
