// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.SimpleItemMeta;

/** A type, an amount and, for anything but air, a meta that is created on first use. */
public class ItemStack {

    // Leading bytes of the stand-in's own item format, checked before anything else is read.
    private static final short MAGIC = 0x5349;
    private static final byte FORMAT_VERSION = 1;

    private Material type;
    private int amount;
    private SimpleItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** The copy shares nothing mutable with this stack. */
    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        return other == this || (type == other.type && metaOrEmpty().equals(other.metaOrEmpty()));
    }

    /** True only when the meta holds something: a name, lore, enchantments or a glint override. */
    public boolean hasItemMeta() {
        return !type.isAir() && meta != null && !meta.equals(new SimpleItemMeta());
    }

    /** A copy; changes reach the stack only through setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return metaOrEmpty().clone();
    }

    /** Stores a copy; null removes the meta. Air cannot carry meta, so that returns false. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        // SimpleItemMeta is the only implementation, so every meta a caller holds is one.
        meta = (SimpleItemMeta) itemMeta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    /** Any level is accepted. Ignored for air, which has no meta. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        if (type.isAir()) {
            return;
        }
        if (meta == null) {
            meta = new SimpleItemMeta();
        }
        meta.addEnchant(enchantment, level, true);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /**
     * Encodes the stack in the stand-in's own format (magic, version, material name, amount, then
     * the meta). Like Paper, an empty stack (air or no items) cannot be serialized.
     */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) {
            throw new IllegalArgumentException("Cannot serialize an empty ItemStack");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeShort(MAGIC);
            out.writeByte(FORMAT_VERSION);
            out.writeUTF(type.name());
            out.writeInt(amount);
            metaOrEmpty().write(out);
        } catch (IOException e) {
            // Writing to memory cannot fail for I/O reasons; a too-long string ends up here.
            throw new IllegalArgumentException("Cannot serialize ItemStack: " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    /** Throws IllegalArgumentException for anything serializeAsBytes did not produce. */
    public static ItemStack deserializeBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Data cannot be null");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readShort() != MAGIC || in.readByte() != FORMAT_VERSION) {
                throw new IllegalArgumentException("Not a serialized ItemStack");
            }
            Material type = Material.valueOf(in.readUTF());
            int amount = in.readInt();
            if (type.isAir() || amount <= 0) {
                throw new IllegalArgumentException("Serialized ItemStack is empty");
            }
            ItemStack item = new ItemStack(type, amount);
            item.meta = SimpleItemMeta.read(in);
            if (in.read() != -1) {
                throw new IllegalArgumentException("Trailing data after serialized ItemStack");
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Corrupt serialized ItemStack: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrEmpty());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /** A stack without meta compares like one with an empty meta. */
    private SimpleItemMeta metaOrEmpty() {
        return meta == null ? new SimpleItemMeta() : meta;
    }
}
