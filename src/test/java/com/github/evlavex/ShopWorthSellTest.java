/*
 * Tests item values, selling and the server shop, along with the in-game editors that write their
 * files. worth.yml maps materials to sell values used by /worth and /sell. shops.yml holds
 * categories whose items have slots and buy or sell prices, used by /shop and changed through
 * /shop admin. The helpers reload these YAML files from the data folder on every call, so a test
 * can confirm an edit reached disk. editConfig followed by /eco reload flips config flags in the
 * middle of a test.
 */
package com.github.evlavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menus are clicked by raw slot, with an optional right, middle or shift suffix.
 */
class ShopWorthSellTest {

    @TempDir
    Path dir;

    /**
     * Loads a fresh copy on each call, so the result reflects the file as it is at that moment.
     */
    private static YamlConfiguration file(TestServer s, String name) {
        return YamlConfiguration.loadConfiguration(new File(s.dataFolder(), name));
    }

    /**
     * -1 marks a material with no sell entry.
     */
    private static double worth(TestServer s, String material) {
        return file(s, "worth.yml").getDouble("items." + material + ".sell", -1);
    }

    /**
     * -99 marks a path absent from shops.yml, which keeps it apart from the -1 the editor stores
     * for a disabled price.
     */
    private static double shopPrice(TestServer s, String path) {
        return file(s, "shops.yml").getDouble("categories." + path, -99);
    }

    /**
     * Every caller follows this edit with /eco reload so the server picks it up.
     */
    private static void editConfig(TestServer s, String from, String to) throws IOException {
        Path config = s.dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    void worthLooksUpHeldItemMaterialAndList() {
        try (TestServer s = new TestServer(dir)) {
            // Three held diamonds at 60 each give 60 each and 180 in total; bread has no entry.
            String out = s.run("join Alice", "give Alice DIAMOND 3", "Alice /worth", "Alice /worth diamond",
                    "Alice /worth nosuch", "Alice /worth bread", "Alice /worth list");
            assertTrue(out.contains("[Alice] [Economy] The item in your hand is worth $60 each ($180 total)."), out);
            assertTrue(out.contains("[Alice] [Economy] Diamond is worth $60 each."), out);
            assertTrue(out.contains("[Alice] [Economy] Invalid material: nosuch"), out);
            assertTrue(out.contains("[Alice] [Economy] This item has no sell value."), out);
            // The list shows ten of the 12 entries per page, in file order, so page 1 ends at
            // EMERALD and WHEAT waits for page 2.
            assertTrue(out.contains("[Alice] Sellable Items (Page 1/2)\n[Alice]  - STONE » $0.5"), out);
            assertFalse(out.contains("WHEAT"), out);

            // Page 99 is clamped to the last page, and a non-number falls back to page 1.
            out = s.run("Alice /worth list 2", "Alice /worth list 99", "Alice /worth list x");
            assertTrue(out.startsWith("[Alice] Sellable Items (Page 2/2)\n[Alice]  - REDSTONE » $1\n[Alice]  - WHEAT » $1\n"
                    + "[Alice] Sellable Items (Page 2/2)"), out);
            assertTrue(out.endsWith("[Alice] Sellable Items (Page 1/2)\n[Alice]  - STONE » $0.5\n[Alice]  - COBBLESTONE » $0.25\n"
                    + "[Alice]  - DIRT » $0.1\n[Alice]  - SAND » $0.5\n[Alice]  - OAK_LOG » $2\n[Alice]  - COAL » $1.5\n"
                    + "[Alice]  - IRON_INGOT » $5\n[Alice]  - GOLD_INGOT » $10\n[Alice]  - DIAMOND » $60\n"
                    + "[Alice]  - EMERALD » $40"), out);

            // Held slot 1 is bread, which has no value, and slot 2 is empty. The console has no
            // hand, so it gets the usage line.
            out = s.run("give Alice BREAD", "hold Alice 1", "Alice /worth", "hold Alice 2", "Alice /worth", "/worth");
            assertTrue(out.contains("[Alice] [Economy] This item has no sell value.\n"
                    + "[Alice] [Economy] You must hold an item in your hand."), out);
            assertTrue(out.contains("[console] [Economy] Usage: /worth <material|list [page]>"), out);
        }
    }

    @Test
    void worthEditingWritesWorthYml() {
        try (TestServer s = new TestServer(dir)) {
            // The k suffix makes 3000, written to items.DIRT.sell.
            String out = s.run("/worth set dirt 3k");
            assertTrue(out.contains("[console] [Economy] Set the value of DIRT to $3K."), out);
            assertEquals(3000.0, worth(s, "DIRT"));

            // STONE's entry is removed, and the new DIRT value is seen by a player without a
            // reload.
            out = s.run("/worth remove STONE", "join Alice", "Alice /worth dirt");
            assertTrue(out.contains("[console] [Economy] Removed the value of STONE."), out);
            assertTrue(out.contains("[Alice] [Economy] Dirt is worth $3K each."), out);
            assertEquals(-1, worth(s, "STONE"));

            // Fill covers materials not already listed, so BREAD gets 2 along with DIAMOND.
            out = s.run("op Ann", "join Ann", "Ann /worth fill 2");
            assertTrue(out.contains("[Ann] [Economy] Set the value of all "), out);
            assertEquals(2.0, worth(s, "BREAD"));
            assertEquals(2.0, worth(s, "DIAMOND"));

            // Preset writes back the 12 packaged values, which drops BREAD again and restores
            // DIAMOND and STONE.
            out = s.run("/worth preset");
            assertTrue(out.contains("[console] [Economy] Restored the packaged item values (12 items)."), out);
            assertEquals(-1, worth(s, "BREAD"));
            assertEquals(60.0, worth(s, "DIAMOND"));
            assertEquals(0.5, worth(s, "STONE"));

            // Alice lacks permission for all four edit commands. The console then hits a negative
            // value, an unknown material and a removal of an absent entry, and DIAMOND stays at
            // 60.
            out = s.run("Alice /worth set DIAMOND 1", "Alice /worth remove DIAMOND", "Alice /worth fill 1",
                    "Alice /worth preset", "/worth set DIAMOND -2", "/worth set nosuch 1", "/worth remove BREAD");
            assertEquals(4, out.split("You do not have permission to do that.", -1).length - 1, out);
            assertTrue(out.contains("[console] [Economy] Please enter a valid amount."), out);
            assertTrue(out.contains("[console] [Economy] Invalid material: nosuch"), out);
            assertTrue(out.contains("[console] [Economy] BREAD does not have a value set."), out);
            assertEquals(60.0, worth(s, "DIAMOND"));
        }
    }

    @Test
    void sellHandAndAllPayWorthValues() {
        try (TestServer s = new TestServer(dir)) {
            // Sell hand takes 3 diamonds at 60 = 180. Sell all then takes 10 coal at 1.5 = 15 and
            // leaves the bread, so 1000 + 195 = 1195.
            String out = s.run("join Alice", "give Alice DIAMOND 3", "give Alice BREAD 2", "give Alice COAL 10",
                    "Alice /sell hand", "Alice /sell all", "vault Alice balance", "inv Alice");
            assertTrue(out.contains("[Alice] [Economy] You sold 3x Diamond for $180."), out);
            assertTrue(out.contains("[Alice] [Economy] You sold 10 items for $15."), out);
            assertTrue(out.contains("[vault] balance 1195.0"), out);
            // Only the unsellable bread remains, in slot 1.
            assertTrue(out.endsWith("[inv] Alice\n  slot 1: BREAD x2"), out);
        }
    }

    @Test
    void sellRefusalsKeepItemsAndMoney() {
        try (TestServer s = new TestServer(dir)) {
            // An empty hand, bread in hand, and an inventory holding only bread are each refused.
            String out = s.run("join Alice", "Alice /sell hand", "give Alice BREAD 2", "Alice /sell hand",
                    "Alice /sell all");
            assertTrue(out.contains("[Alice] [Economy] You must hold an item in your hand."), out);
            assertTrue(out.contains("[Alice] [Economy] This item cannot be sold."), out);
            assertTrue(out.contains("[Alice] [Economy] You have no sellable items in your inventory."), out);

            // At the cap, both sales would push past it, so the diamonds stay and the raw balance
            // is still 1.0E12.
            out = s.run("give Alice DIAMOND 2", "hold Alice 1", "/eco set Alice 1000000000000", "Alice /sell hand",
                    "Alice /sell all", "inv Alice", "vault Alice balance");
            assertEquals(2, out.split("This would exceed the maximum balance.", -1).length - 1, out);
            assertTrue(out.contains("  slot 0: BREAD x2\n  slot 1: DIAMOND x2 (hand)"), out);
            assertTrue(out.contains("[vault] balance 1.0E12"), out);
        }
    }

    @Test
    void sellGuiTotalsConfirmsAndGivesBack() {
        try (TestServer s = new TestServer(dir)) {
            // Raw slots 54+ are the player's own inventory below the 54-slot GUI.
            String out = s.run("join Alice", "give Alice DIAMOND 3", "give Alice COAL 10", "give Alice BREAD 2",
                    "Alice /sell", "click Alice 54", "click Alice 45", "click Alice 0", "click Alice 55 shift",
                    "click Alice 56 shift", "view Alice");
            // The diamonds reach slot 0 through separate clicks, while coal and bread are
            // shift-clicked in; bread is accepted into the menu although it has no value.
            assertTrue(out.contains("  0: DIAMOND x3\n  1: COAL x10\n  2: BREAD x2\n  45: GRAY_STAINED_GLASS_PANE"), out);
            // The total counts only sellable items: 3 × 60 + 10 × 1.5 = 195.
            assertTrue(out.contains("  49: PAPER x1 Total Value: $195 |"), out);

            // Slot 48 confirms. The menu closes, 195 is paid, and the unsold bread goes back to
            // Alice.
            out = s.run("click Alice 48", "view Alice", "inv Alice", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] You sold items for $195."), out);
            assertTrue(out.contains("[view] no open inventory"), out);
            assertTrue(out.contains("[inv] Alice\n  slot 0: BREAD x2 (hand)\n[vault]"), out);
            assertTrue(out.contains("[vault] balance 1195.0"), out);

            // There are three ways out without a sale: button 50, closing the menu, and confirming
            // with only bread placed. Each must end with bread in hand, coal in slot 1 and the
            // balance at 1195.
            out = s.run("give Alice COAL 4", "Alice /sell", "click Alice 54 shift", "click Alice 50", "inv Alice",
                    "Alice /sell", "click Alice 55 shift", "close Alice", "inv Alice",
                    "Alice /sell", "click Alice 54 shift", "click Alice 48", "inv Alice", "vault Alice balance");
            assertEquals(3, out.split("\\[inv\\] Alice\n  slot 0: BREAD x2 \\(hand\\)\n  slot 1: COAL x4", -1).length - 1, out);
            assertTrue(out.contains("[Alice] [Economy] No sellable items were placed."), out);
            assertTrue(out.contains("[vault] balance 1195.0"), out);

            // 2304 stone, 36 stacks of 64, fills the inventory while the coal sits in the menu, so
            // closing has to drop the coal in the world.
            out = s.run("Alice /sell", "click Alice 55 shift", "give Alice STONE 2304", "close Alice");
            assertTrue(out.contains("[world] dropped COAL x4 at Alice"), out);
        }
    }

    @Test
    void shopBuysWithAmountButtons() {
        try (TestServer s = new TestServer(dir)) {
            // Slot 15 of the main menu opens Ores, slot 13 opens the purchase screen for iron
            // ingot, and the four clicks after it are amount buttons that together leave 33.
            String out = s.run("join Alice", "Alice /shop", "view Alice", "click Alice 15", "click Alice 13", "click Alice 9",
                    "click Alice 16", "click Alice 15", "click Alice 11", "view Alice");
            assertTrue(out.contains("[view] Server Shop\n"), out);
            assertTrue(out.contains("  15: DIAMOND x1 Ores | Items: 3"), out);
            assertTrue(out.contains("[view] Confirm Purchase\n"), out);
            // 33 at 20 each costs 660.
            assertTrue(out.contains("  13: IRON_INGOT x33 IRON_INGOT | Amount: 33 | Cost: $660"), out);

            // Slot 21 confirms the purchase: 1000 - 660 = 340, and the view returns to the
            // category.
            out = s.run("click Alice 21", "view Alice", "inv Alice", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] You bought 33x IRON_INGOT for $660."), out);
            assertTrue(out.contains("[view] Ores\n"), out);
            assertTrue(out.contains("  slot 0: IRON_INGOT x33 (hand)\n[vault] balance 340.0"), out);

            // Slot 18 of a category returns to the main menu, and /shop with a name opens that
            // category directly.
            out = s.run("click Alice 18", "view Alice", "Alice /shop nope", "Alice /shop blocks", "view Alice");
            assertTrue(out.contains("[view] Server Shop\n"), out);
            assertTrue(out.contains("[Alice] [Economy] Category not found: nope"), out);
            assertTrue(out.contains("[view] Blocks\n  11: STONE x1 STONE |  | Buy Price: $2"), out);
        }
    }

    @Test
    void shopCategoryPagesListItemsInOrder() throws IOException {
        // Ten items in a category with nine usable slots make two pages; slots are then ignored.
        StringBuilder yml = new StringBuilder("categories:\n  big:\n    icon: CHEST\n    size: 18\n    slot: 0\n    items:\n");
        // Every item claims slot 40, and its buy price is its index plus one, so STICK, the tenth
        // item, costs 10.
        String[] materials = {"STONE", "DIRT", "SAND", "GLASS", "TORCH", "COAL", "APPLE", "BREAD", "BONE", "STICK"};
        for (int i = 0; i < materials.length; i++) {
            yml.append("      i").append(i).append(": {material: ").append(materials[i])
                    .append(", slot: 40, buy-price: ").append(i + 1).append(", sell-price: 1}\n");
        }
        // The file is in place before the server starts, so the category it defines is what the
        // server loads.
        Path data = Files.createDirectories(dir.resolve("plugins/SimpleEconommy"));
        Files.writeString(data.resolve("shops.yml"), yml);
        try (TestServer s = new TestServer(dir)) {
            // Slot 16 turns to the next page, slot 0 there is STICK, slot 21 confirms, and slot 10
            // goes back a page.
            String out = s.run("join Alice", "Alice /shop big", "view Alice", "click Alice 16", "view Alice",
                    "click Alice 0", "click Alice 21", "view Alice", "click Alice 10", "view Alice");
            assertTrue(out.contains("[view] big (1/2)\n  0: STONE x1 STONE |"), out);
            assertTrue(out.contains("  8: BONE x1 BONE |"), out);
            assertTrue(out.contains("[view] big (2/2)\n  0: STICK x1 STICK |"), out);
            assertTrue(out.contains("[Alice] [Economy] You bought 1x STICK for $10."), out);
            // The purchase returns to page 2, and previous leads back to page 1.
            assertEquals(2, out.split("\\[view\\] big \\(2/2\\)", -1).length - 1, out);
            assertTrue(out.lastIndexOf("[view] big (1/2)") > out.lastIndexOf("[view] big (2/2)"), out);
        }
    }

    @Test
    void shopBuyRefusals() throws IOException {
        try (TestServer s = new TestServer(dir)) {
            // Repeated amount clicks push the cost past 1000, so confirming fails and the confirm
            // screen stays open.
            String out = s.run("join Alice", "Alice /shop ores", "click Alice 15", "click Alice 15", "click Alice 15",
                    "click Alice 15", "click Alice 15", "click Alice 21", "view Alice", "inv Alice", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] You do not have enough money."), out);
            assertTrue(out.contains("[view] Confirm Purchase"), out);
            assertTrue(out.contains("[inv] Alice\n  (empty)\n[vault] balance 1000.0"), out);

            // With a full inventory the purchase is refused before anything is charged.
            out = s.run("give Alice STONE 2304", "Alice /shop ores", "click Alice 11", "click Alice 21",
                    "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] Your inventory is full.\n"), out);
            assertTrue(out.contains("[vault] balance 1000.0"), out);

            // A confirm screen is left open across the reload, so both that screen and a fresh
            // attempt must see allow-buy: false.
            out = s.run("Alice /shop ores", "click Alice 11");
            editConfig(s, "allow-buy: true", "allow-buy: false");
            out = s.run("/eco reload", "click Alice 21", "Alice /shop ores", "click Alice 11", "view Alice",
                    "vault Alice balance");
            assertEquals(2, out.split("This item cannot be purchased.", -1).length - 1, out);
            assertTrue(out.contains("[view] Ores"), out);
            assertTrue(out.contains("[vault] balance 1000.0"), out);
        }
    }

    @Test
    void shopSellsWithRightClickAndRefuses() throws IOException {
        try (TestServer s = new TestServer(dir)) {
            // Right-clicking an item opens a sale screen. At 5 each, 2 iron ingots pay 10.
            String out = s.run("join Alice", "give Alice IRON_INGOT 5", "Alice /shop ores", "click Alice 13 right",
                    "click Alice 15", "view Alice", "click Alice 21", "inv Alice", "vault Alice balance");
            assertTrue(out.contains("[view] Confirm Sale\n"), out);
            assertTrue(out.contains("  13: IRON_INGOT x2 IRON_INGOT | Amount: 2 | Value: $10"), out);
            assertTrue(out.contains("[Alice] [Economy] You sold 2x IRON_INGOT for $10."), out);
            assertTrue(out.contains("  slot 0: IRON_INGOT x3 (hand)\n[vault] balance 1010.0"), out);

            // Asking to sell more than the 3 held is refused, with items and money unchanged.
            out = s.run("click Alice 13 right", "click Alice 16", "click Alice 21", "inv Alice", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] You do not have enough of this item."), out);
            assertTrue(out.contains("  slot 0: IRON_INGOT x3 (hand)\n[vault] balance 1010.0"), out);

            // As with buying, both an open sale screen and a fresh right-click are refused once
            // allow-sell is off.
            out = s.run("click Alice 23", "click Alice 13 right");
            editConfig(s, "allow-sell: true", "allow-sell: false");
            out = s.run("/eco reload", "click Alice 21", "Alice /shop ores", "click Alice 13 right", "inv Alice",
                    "vault Alice balance");
            assertEquals(2, out.split("This item cannot be sold here.", -1).length - 1, out);
            assertTrue(out.contains("  slot 0: IRON_INGOT x3 (hand)\n[vault] balance 1010.0"), out);
        }
    }

    @Test
    void shopEditorBuildsCategoryAndItems() {
        try (TestServer s = new TestServer(dir)) {
            // Ann holds 5 emeralds in slot 0 and a diamond in slot 1, and Bob is refused the
            // editor. Typing gems creates a category whose icon is the held emerald.
            String out = s.run("op Ann", "join Ann", "join Bob", "Bob /shop admin", "give Ann EMERALD 5",
                    "give Ann DIAMOND", "Ann /shop admin", "click Ann 7", "click Ann 0", "chat Ann gems", "view Ann");
            assertTrue(out.contains("[Bob] [Economy] You do not have permission to do that."), out);
            assertTrue(out.contains("  45: EMERALD x1 gems | ID: gems | Size: 54 | Slot: 0"), out);
            assertEquals("EMERALD", file(s, "shops.yml").getString("categories.gems.icon"));

            // Categories are listed by slot, so the new one at slot 0 comes first in the picker.
            out = s.run("click Ann 5", "click Ann 0", "click Ann 4", "chat Ann 100 50", "view Ann");
            // Slot 4 of the new category takes the held emerald stack as its item, and the chat
            // line gives the buy price and then the sell price; the YAML key follows the slot as
            // item_4.
            assertTrue(out.contains("[view] Edit: gems\n  4: EMERALD x5 | Buy: $100 | Sell: $50 |"), out);
            assertTrue(out.contains("  49: BOOK x1 Shop Editor | Place an item in a slot."), out);
            assertEquals(100.0, shopPrice(s, "gems.items.item_4.buy-price"));
            assertEquals(50.0, shopPrice(s, "gems.items.item_4.sell-price"));

            // Raw slot 55 is Ann's diamond. Placing it in slot 6 adds an item with both prices
            // disabled, stored as -1.
            out = s.run("click Ann 55", "click Ann 6", "view Ann");
            assertTrue(out.contains("  6: DIAMOND x1 | Buy: Disabled | Sell: Disabled |"), out);
            assertEquals(-1.0, shopPrice(s, "gems.items.item_6.buy-price"));

            // The prompt closes the editor, which would hand back a stack still left on the cursor.
            out = s.run("click Ann 6 right", "chat Ann 300", "view Ann", "inv Ann");
            // The right-click prompt takes a single number, which sets the buy price alone and
            // leaves sell disabled.
            assertTrue(out.contains("  6: DIAMOND x1 | Buy: $300 | Sell: Disabled |"), out);
            // Both of Ann's stacks end up back in her inventory.
            assertTrue(out.endsWith("  slot 0: EMERALD x5 (hand)\n  slot 1: DIAMOND x1"), out);
            assertEquals(300.0, shopPrice(s, "gems.items.item_6.buy-price"));

            // After the restart, gems sits at slot 0 of the main menu with 2 items, and the 300
            // set by the prompt is what Bob pays: 1000 - 300 = 700.
            s.restart();
            out = s.run("join Bob", "Bob /shop", "view Bob", "click Bob 0", "view Bob", "click Bob 6", "click Bob 21", "inv Bob",
                    "vault Bob balance");
            assertTrue(out.contains("  0: EMERALD x1 gems | Items: 2"), out);
            assertTrue(out.contains("  4: EMERALD x1 EMERALD |  | Buy Price: $100"), out);
            assertTrue(out.contains("[Bob] [Economy] You bought 1x DIAMOND for $300."), out);
            assertTrue(out.contains("  slot 0: DIAMOND x1 (hand)\n[vault] balance 700.0"), out);
        }
    }

    @Test
    void shopEditorChangesDeletesSavesAndReloads() throws IOException {
        try (TestServer s = new TestServer(dir)) {
            // Admin menu items from slot 9: stone, cobblestone, oak_log, coal, iron_ingot, diamond.
            String out = s.run("op Ann", "join Ann", "Ann /shop admin", "click Ann 12 middle", "chat Ann 7",
                    "view Ann");
            // The middle-click prompt got a single number, so only the buy price changed to 7 and
            // the 1.5 sell price stays.
            assertTrue(out.contains("COAL x1 | ID: item_11 | Buy: $7 | Sell: $1.5 |"), out);
            assertEquals(7.0, shopPrice(s, "ores.items.item_11.buy-price"));
            assertEquals(1.5, shopPrice(s, "ores.items.item_11.sell-price"));

            // Shift-click deletes: slot 9 removes stone and slot 45 removes the blocks category,
            // and the deletion reaches shops.yml at once.
            out = s.run("click Ann 9 shift", "click Ann 45 shift", "view Ann");
            assertFalse(out.contains("ID: stone") || out.contains("ID: cobblestone") || out.contains("ID: blocks"), out);
            assertTrue(out.contains("  45: DIAMOND x1 Ores | ID: ores"), out);
            assertFalse(file(s, "shops.yml").contains("categories.blocks"));

            Path shops = s.dataFolder().toPath().resolve("shops.yml");
            // The diamond price is changed on disk, and after button 3 the editor shows the 275
            // from the file.
            Files.writeString(shops, Files.readString(shops).replace("250.0", "275.0"));
            out = s.run("click Ann 3", "view Ann");
            assertTrue(out.contains("DIAMOND x1 | ID: diamond | Buy: $275 |"), out);

            // With the file deleted, button 1 writes the editor's state back, keeping both the 275
            // read from disk and the coal price of 7.
            Files.delete(shops);
            s.run("click Ann 1");
            assertEquals(275.0, shopPrice(s, "ores.items.diamond.buy-price"));
            assertEquals(7.0, shopPrice(s, "ores.items.item_11.buy-price"));
        }
    }

    @Test
    void shopEditorPriceInputRules() {
        try (TestServer s = new TestServer(dir)) {
            // Iron ingot is listed at slot 13 of the admin menu; each change moves it to the end (slot 14).
            String out = s.run("op Ann", "join Ann", "Ann /shop admin", "click Ann 13 middle", "chat Ann 1.5k 2m",
                    "Ann /shop admin", "click Ann 14 middle", "chat Ann 1b", "view Ann");
            // Suffixes scale the prices: 1.5k and 2m, then 1b changes the buy price alone and
            // leaves sell at 2M.
            assertTrue(out.contains("IRON_INGOT x1 | ID: item_13 | Buy: $1B | Sell: $2M |"), out);
            assertEquals(1e9, shopPrice(s, "ores.items.item_13.buy-price"));
            assertEquals(2e6, shopPrice(s, "ores.items.item_13.sell-price"));

            // -1 disables buying, so a player clicking the item is refused, while the sell price
            // changes to 2500.
            out = s.run("click Ann 14 middle", "chat Ann -1 2.5k", "join Alice", "Alice /shop ores", "click Alice 13");
            assertTrue(out.contains("[Alice] [Economy] This item cannot be purchased."), out);
            assertEquals(-1.0, shopPrice(s, "ores.items.item_13.buy-price"));
            assertEquals(2500.0, shopPrice(s, "ores.items.item_13.sell-price"));

            // Each bad line is refused and leaves both stored prices as they were: text, a
            // negative other than -1, three numbers, and a non-number second value.
            for (String bad : new String[] {"abc", "-5", "1 2 3", "5 x"}) {
                out = s.run("Ann /shop admin", "click Ann 14 middle", "chat Ann " + bad);
                assertTrue(out.contains("[Ann] [Economy] Please enter a valid amount."), bad + "\n" + out);
            }
            assertEquals(-1.0, shopPrice(s, "ores.items.item_13.buy-price"));
            assertEquals(2500.0, shopPrice(s, "ores.items.item_13.sell-price"));

            // Creating a category needs a held item, and Ann's hand is empty here.
            out = s.run("Ann /shop admin", "click Ann 5", "click Ann 0", "click Ann 0");
            assertTrue(out.contains("[Ann] [Economy] You must hold an item in your hand."), out);
        }
    }
}
