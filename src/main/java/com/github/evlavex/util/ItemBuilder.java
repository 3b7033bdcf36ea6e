package com.github.evlavex.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fluent builder for GUI items. Name and lore use &-colour codes. The builder keeps only the
 * settings, so build() returns a new stack each time and GUIs may keep one builder result as a
 * shared constant while cloning or rebuilding it per slot.
 */
public class ItemBuilder {

    private final Material material;
    private final int amount;
    private String name;
    private List<String> lore;
    private boolean glow;

    public ItemBuilder(Material material) {
        this(material, 1);
    }

    public ItemBuilder(Material material, int amount) {
        this.material = material;
        this.amount = amount;
    }

    public ItemBuilder name(String name) {
        this.name = name;
        return this;
    }

    /** Replaces any lore set earlier; an empty string gives a blank spacer line. */
    public ItemBuilder lore(String... lines) {
        this.lore = List.of(lines);
        return this;
    }

    public ItemBuilder glow(boolean glow) {
        this.glow = glow;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(material, amount);
        ItemMeta meta = stack.getItemMeta();
        // AIR has no meta; the plain stack is returned as is.
        if (meta == null) return stack;
        if (name != null) {
            meta.displayName(ColorUtil.colorize(name));
        }
        if (lore != null) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(ColorUtil.colorize(line));
            }
            meta.lore(lines);
        }
        // The glint override shines without a real enchantment, so the item's tooltip and
        // behaviour stay unchanged.
        if (glow) {
            meta.setEnchantmentGlintOverride(true);
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
