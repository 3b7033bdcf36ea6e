// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;

/**
 * Name, lore, enchantments and glint of an item. The String variants use "&" colour codes.
 */
public interface ItemMeta {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** Null when there is no lore, otherwise a copy. */
    List<Component> lore();

    void lore(List<Component> lore);

    /** Null when there is no lore. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    /** Zero when the enchantment is absent. */
    int getEnchantLevel(Enchantment enchantment);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    /** Null removes the override, leaving the glint to the enchantments. */
    void setEnchantmentGlintOverride(Boolean override);

    boolean hasEnchantmentGlintOverride();

    ItemMeta clone();
}
