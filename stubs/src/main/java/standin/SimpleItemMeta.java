// Stand-in for the Paper API: the one ItemMeta implementation, used by every ItemStack.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Plain holder of an item's name, lore, enchantments and glint override.
 *
 * Two metas are equal when their name and lore read the same as "&"-coded text. Items are stored
 * in that text form (see write), which cannot express an explicitly disabled decoration such as
 * ColorUtil's non-italic; comparing the text keeps a stored and reloaded item similar to the
 * original, as it is on a real server.
 */
public class SimpleItemMeta implements ItemMeta {

    /**
     * The String name and lore methods read and write "&" colour codes. Bukkit's String variants
     * use the section sign "§" instead, so text copied from a real server's getDisplayName or
     * getLore shows its codes literally here.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Boolean glintOverride;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    /** Empty text when no name is set. */
    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName);
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? null : LEGACY.deserialize(name);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null or an empty list removes the lore. */
    @Override
    public void lore(List<Component> lines) {
        if (lines == null || lines.isEmpty()) {
            this.lore = null;
            return;
        }
        List<Component> copy = new ArrayList<>();
        for (Component line : lines) {
            copy.add(line == null ? Component.empty() : line);
        }
        this.lore = copy;
    }

    @Override
    public List<String> getLore() {
        if (lore == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (Component line : lore) {
            lines.add(LEGACY.serialize(line));
        }
        return lines;
    }

    @Override
    public void setLore(List<String> lines) {
        if (lines == null) {
            lore(null);
            return;
        }
        List<Component> components = new ArrayList<>();
        for (String line : lines) {
            components.add(LEGACY.deserialize(line == null ? "" : line));
        }
        lore(components);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    /**
     * Returns whether the meta changed. Without ignoreLevelRestriction a level below 1 is refused;
     * the stand-in knows no maximum levels.
     */
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (enchantment == null || (!ignoreLevelRestriction && level < 1)) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    @Override
    public SimpleItemMeta clone() {
        SimpleItemMeta copy = new SimpleItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants = new LinkedHashMap<>(enchants);
        copy.glintOverride = glintOverride;
        return copy;
    }

    /** Writes the meta in the stand-in's item format; read is its inverse. */
    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(displayName != null);
        if (displayName != null) {
            out.writeUTF(LEGACY.serialize(displayName));
        }
        List<String> lines = getLore();
        out.writeInt(lines == null ? 0 : lines.size());
        if (lines != null) {
            for (String line : lines) {
                out.writeUTF(line);
            }
        }
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            out.writeUTF(entry.getKey().getKey().toString());
            out.writeInt(entry.getValue());
        }
        out.writeByte(glintOverride == null ? 0 : glintOverride ? 2 : 1);
    }

    /** Throws IOException when the data does not follow the format. */
    public static SimpleItemMeta read(DataInputStream in) throws IOException {
        SimpleItemMeta meta = new SimpleItemMeta();
        if (in.readBoolean()) {
            meta.setDisplayName(in.readUTF());
        }
        int loreLines = in.readInt();
        if (loreLines < 0) {
            throw new IOException("negative lore length");
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < loreLines; i++) {
            lines.add(in.readUTF());
        }
        meta.setLore(lines);
        int enchantCount = in.readInt();
        if (enchantCount < 0) {
            throw new IOException("negative enchantment count");
        }
        for (int i = 0; i < enchantCount; i++) {
            meta.enchants.put(enchantmentByKey(in.readUTF()), in.readInt());
        }
        byte glint = in.readByte();
        if (glint < 0 || glint > 2) {
            throw new IOException("bad glint flag " + glint);
        }
        meta.glintOverride = glint == 0 ? null : glint == 2;
        return meta;
    }

    private static Enchantment enchantmentByKey(String key) throws IOException {
        for (Enchantment enchantment : Enchantment.values()) {
            if (enchantment.getKey().toString().equals(key)) {
                return enchantment;
            }
        }
        throw new IOException("unknown enchantment " + key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleItemMeta other
                && Objects.equals(getDisplayNameOrNull(), other.getDisplayNameOrNull())
                && Objects.equals(getLore(), other.getLore())
                && enchants.equals(other.enchants)
                && Objects.equals(glintOverride, other.glintOverride);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDisplayNameOrNull(), getLore(), enchants, glintOverride);
    }

    @Override
    public String toString() {
        return "SimpleItemMeta{name=" + getDisplayNameOrNull() + ", lore=" + getLore()
                + ", enchants=" + enchants + ", glint=" + glintOverride + "}";
    }

    private String getDisplayNameOrNull() {
        return displayName == null ? null : LEGACY.serialize(displayName);
    }
}
