/*
 * Integration tests that run the auction house end to end on a TestServer built in a temporary
 * folder, closing it through try-with-resources in every test. Each run call takes scripted lines
 * (joining players, giving items, slash commands prefixed with a player name, GUI clicks and
 * views, ticks, vault queries) and returns their output text. The assertions then search that text
 * for chat messages, GUI slot contents, balances and inventories. The balance checks imply that
 * every player starts with 1000.
 */
package com.github.evlavex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuctionTest {

    /**
     * JUnit gives each test method a new directory, so one test's database and config edits never
     * reach another test.
     */
    @TempDir
    Path dir;

    /**
     * Edits config.yml as plain text and then reloads it, so the new value takes effect on the
     * running server; if the from text is not in the file verbatim, replace changes nothing and
     * the test runs with the old setting.
     */
    private static void setConfig(TestServer s, String from, String to) throws IOException {
        Path config = s.dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
        s.run("/eco reload");
    }

    @Test
    void browsePagesSortAndBuyPaysSellerLessTax() {
        try (TestServer s = new TestServer(dir)) {
            // Alice is op so the listing cap does not stop her at 5; 46 listings make two pages.
            s.run("join Alice", "join Bob", "op Alice", "give Alice DIRT 64");
            // Prices run 20, 40, ... 920, one dirt each, so listing #46 is the dearest at 920; 46
            // listings overflow the first page and a Next arrow appears in slot 53.
            s.run(IntStream.rangeClosed(1, 46).mapToObj(i -> "Alice /ah sell " + (20 * i) + " 1").toArray(String[]::new));

            String first = s.run("Bob /ah", "view Bob");
            assertTrue(first.contains("[view] Auction House (1/2)") && first.contains("53: ARROW x1 Next Page"));
            String second = s.run("click Bob 53", "view Bob");
            assertTrue(second.contains("[view] Auction House (2/2)") && second.contains("45: ARROW x1 ← Previous Page"));
            // Sorting keeps the page: page 2 of lowest-price-first holds only the dearest listing.
            String sorted = s.run("click Bob 46", "view Bob");
            assertTrue(sorted.contains("Sort: Lowest Price") && sorted.contains("(2/2)"));
            assertTrue(sorted.contains("0: DIRT x1 |  | Seller: Alice | Price: $920"));

            // Opening the listing in slot 0 leads to a confirm view whose ID line shows #46,
            // because IDs count up from 1 in listing order.
            String confirm = s.run("click Bob 0", "view Bob");
            assertTrue(confirm.contains("[view] Confirm Purchase") && confirm.contains("ID: #46"));
            // Slot 11 is the confirm button of the purchase view; slot 15 is its cancel button.
            String bought = s.run("click Bob 11");
            assertTrue(bought.contains("[Bob] [Economy] You bought Dirt for $920."));
            // 5% of 920 is 46, so Alice gets 874.
            assertTrue(bought.contains("[Alice] [Economy] Your Dirt sold for $920! (Tax: $46)"));
            assertTrue(s.run("vault Alice balance").contains("balance 1874.0"));
            // Bob pays the full price: 1000 - 920 = 80.
            assertTrue(s.run("vault Bob balance").contains("balance 80.0"));
            assertTrue(s.run("inv Bob").contains("DIRT x1"));
            String after = s.run("Bob /ah", "view Bob");
            // After the sale 45 listings remain, which fit on one page, so the page counter no
            // longer reads (1/2).
            assertFalse(after.contains("ID: #46") || after.contains("(1/2)"));
        }
    }

    @Test
    void purchaseRefusalsAndListingClaim() {
        try (TestServer s = new TestServer(dir)) {
            // Alice's listing #1 is 2 diamonds for 300; 8 diamonds stay in her inventory.
            s.run("join Alice", "join Bob", "join Carol", "join Dave", "give Alice DIAMOND 10", "Alice /ah sell 300 2");

            // A seller reaching the confirm button on their own listing is refused before any
            // money moves.
            assertTrue(s.run("Alice /ah", "click Alice 0", "click Alice 11").contains("[Alice] [Economy] You cannot buy your own listing."));

            // Both open the confirm view before either buys; only the first purchase may go through.
            s.run("Bob /ah", "click Bob 0", "Carol /ah", "click Carol 0");
            assertTrue(s.run("view Carol").contains("[view] Confirm Purchase"));
            assertTrue(s.run("click Bob 11").contains("[Bob] [Economy] You bought Diamond for $300."));
            String late = s.run("click Carol 11");
            // Either message is accepted, since the late buyer may find the listing gone or find
            // it still present but marked sold.
            assertTrue(late.contains("[Carol] [Economy] Listing #1 was not found.")
                    || late.contains("[Carol] [Economy] This listing has already been sold."));
            assertFalse(late.contains("You bought"));
            // The refused buyer keeps all 1000 and gets no item.
            assertTrue(s.run("vault Carol balance").contains("balance 1000.0"));
            // Alice receives 300 less 5% tax: 300 - 15 = 285, so 1285.
            assertTrue(s.run("vault Alice balance").contains("balance 1285.0"));
            assertTrue(s.run("inv Carol").contains("(empty)"));

            // Dave is set exactly 1 below the 300 price of listing #2.
            s.run("Alice /ah sell 300 1", "/eco set Dave 299");
            String poor = s.run("Dave /ah", "click Dave 0", "click Dave 11");
            assertTrue(poor.contains("[Dave] [Economy] You do not have enough money."));
            assertTrue(s.run("vault Dave balance").contains("balance 299.0"));
            // A refused purchase leaves the listing active for others.
            assertTrue(s.run("Bob /ah", "view Bob").contains("ID: #2"));
            // Cancel in the confirm view goes back to the main view.
            assertTrue(s.run("click Bob 0", "click Bob 15", "view Bob").contains("[view] Auction House"));
        }
    }

    @Test
    void offlineSellerIsPaidThroughCollect() {
        try (TestServer s = new TestServer(dir)) {
            // Alice is offline when Bob buys, so her payment cannot go straight to her.
            s.run("join Alice", "join Bob", "give Alice DIAMOND 10", "Alice /ah sell 300 2", "quit Alice");
            assertTrue(s.run("Bob /ah", "click Bob 0", "click Bob 11").contains("[Bob] [Economy] You bought Diamond for $300."));

            s.run("join Alice");
            // On rejoining her balance is unchanged; the 285 waits as a money entry in the collect
            // view.
            assertTrue(s.run("vault Alice balance").contains("balance 1000.0"));
            String collect = s.run("Alice /ah collect", "view Alice");
            assertTrue(collect.contains("GOLD_INGOT x1 Collect Money | Amount: $285 | Reason: Sale of item #1 | Type: money"));
            String taken = s.run("click Alice 0", "view Alice");
            assertTrue(taken.contains("[Alice] [Economy] You collected $285."));
            assertTrue(taken.contains("Nothing to collect."));
            // Claiming the entry pays 1000 + 285 into the vault and empties the view.
            assertTrue(s.run("vault Alice balance").contains("balance 1285.0"));
        }
    }

    @Test
    void sellCommandBoundsCapAndFee() throws IOException {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Bob");
            // Selling with an empty hand fails before the price is checked.
            assertTrue(s.run("Alice /ah sell 100").contains("You must hold an item in your hand."));
            s.run("give Alice DIAMOND 10");
            assertTrue(s.run("Alice /ah sell abc").contains("Please enter a valid amount."));
            assertTrue(s.run("Alice /ah sell 0.5").contains("The minimum price is $1."));
            assertTrue(s.run("Alice /ah sell 100000001").contains("The maximum price is $100M."));
            // Each rejected price leaves the held stack untouched.
            assertTrue(s.run("inv Alice").contains("DIAMOND x10"));

            // The bounds are inclusive; the last sale asks for more than is held and lists the rest.
            for (int i = 0; i < 4; i++) {
                // Four sales of 2 at the minimum price use 8 of the 10 diamonds.
                assertTrue(s.run("Alice /ah sell 1 2").contains("You listed your item for $1."));
            }
            // Asking for 64 with 2 left lists those 2 at exactly the maximum price.
            assertTrue(s.run("Alice /ah sell 100000000 64").contains("You listed your item for $100M."));
            assertTrue(s.run("inv Alice").contains("(empty)"));
            String view = s.run("Bob /ah", "view Bob");
            // Prices of a million or more are shown shortened, here as $100M.
            assertTrue(view.contains("0: DIAMOND x2 |  | Seller: Alice | Price: $100M"));

            s.run("give Alice DIAMOND 1");
            // Alice now has 5 active listings and is not op, so a sixth is refused and the diamond
            // stays in her hand.
            assertTrue(s.run("Alice /ah sell 5").contains("You have reached the maximum number of listings (5)."));
            assertTrue(s.run("inv Alice").contains("DIAMOND x1"));

            setConfig(s, "listing-fee-percent: 0.0", "listing-fee-percent: 10.0");
            s.run("give Bob STONE 3");
            String fee = s.run("Bob /ah sell 20");
            assertTrue(fee.contains("You listed your item for $20.") && fee.contains("Listing fee: $2"));
            // The listing fee is 10% of 20, so 2, taken from Bob's 1000 when he lists.
            assertTrue(s.run("vault Bob balance").contains("balance 998.0"));
            s.run("/eco set Bob 1", "give Bob STONE 1");
            // With a balance of 1 Bob cannot pay the 2 fee, so the listing is refused, the stone
            // stays and nothing is charged.
            assertTrue(s.run("Bob /ah sell 20").contains("[Bob] [Economy] You do not have enough money."));
            assertTrue(s.run("inv Bob").contains("STONE x1"));
            assertTrue(s.run("vault Bob balance").contains("balance 1.0"));
        }
    }

    @Test
    void myListingsCancelAndCancelCommand() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 10", "give Alice GOLD_INGOT 4");
            // Listing #1 is 2 diamonds for 100; after switching to slot 1, listing #2 is all 4
            // gold ingots for 50.
            s.run("Alice /ah sell 100 2", "hold Alice 1", "Alice /ah sell 50");
            assertTrue(s.run("Bob /ah", "view Bob").contains("1: DIAMOND x2"));
            assertTrue(s.run("click Bob 1", "click Bob 11").contains("You bought Diamond for $100."));

            // A player cancelling someone else's listing gets the same not-found reply, and the
            // listing stays on the market.
            assertTrue(s.run("Bob /ah cancel 2").contains("[Bob] [Economy] Listing #2 was not found."));
            assertTrue(s.run("Bob /ah", "view Bob").contains("ID: #2"));

            // The selling view shows only Alice's active listings, so sold listing #1 is absent.
            String mine = s.run("Alice /ah selling", "view Alice");
            assertTrue(mine.contains("0: GOLD_INGOT x4") && mine.contains("Click to cancel this listing."));
            assertFalse(mine.contains("ID: #1"));
            String cancelled = s.run("click Alice 0", "view Alice");
            assertTrue(cancelled.contains("[Alice] [Economy] Listing #2 has been cancelled."));
            assertFalse(cancelled.contains("ID: #2"));

            // Listing #3 takes 1 of Alice's 8 remaining diamonds, leaving 7.
            s.run("hold Alice 0", "Alice /ah sell 10 1");
            assertTrue(s.run("Alice /ah cancel 3").contains("[Alice] [Economy] Listing #3 has been cancelled."));
            assertTrue(s.run("Alice /ah cancel 3").contains("Listing #3 was not found."));
            // Zero is rejected as an ID, with the same message used for invalid amounts.
            assertTrue(s.run("Alice /ah cancel 0").contains("Please enter a valid amount."));
            assertFalse(s.run("Bob /ah", "view Bob").contains("Seller: Alice"));

            String collect = s.run("Alice /ah collect", "view Alice");
            // Cancelled listings wait in the collect view, the newer #3 in slot 0 ahead of #2.
            assertTrue(collect.contains("0: DIAMOND x1 | Status: CANCELLED | ID: #3 | Type: listing"));
            assertTrue(collect.contains("1: GOLD_INGOT x4 | Status: CANCELLED | ID: #2 | Type: listing"));
            assertTrue(s.run("click Alice 1").contains("[Alice] [Economy] You collected Gold Ingot."));
            String inv = s.run("inv Alice");
            assertTrue(inv.contains("GOLD_INGOT x4") && inv.contains("DIAMOND x7"));
            // Alice got 100 less 5% tax for the diamonds sold to Bob: 1000 + 95 = 1095; Bob paid
            // 100, leaving 900.
            assertTrue(s.run("vault Alice balance").contains("balance 1095.0"));
            assertTrue(s.run("vault Bob balance").contains("balance 900.0"));
        }
    }

    @Test
    void expirationTaskExpiresAndExpiredViewReturnsItems() throws IOException {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 10", "give Alice GOLD_INGOT 4", "Alice /ah sell 100 2");
            // Only listings made after this change get a zero duration; listing #1 keeps its
            // 48-hour expiry.
            setConfig(s, "listing-duration-hours: 48", "listing-duration-hours: 0");
            s.run("hold Alice 1", "Alice /ah sell 50");

            // 1200 ticks is one minute at 20 ticks per second, enough for the expiration task to
            // run and tell the seller.
            assertTrue(s.run("tick 1200").contains("[Alice] [Economy] Your auction has expired. Claim it in /ah collect."));
            String market = s.run("Bob /ah", "view Bob");
            assertTrue(market.contains("ID: #1") && !market.contains("ID: #2"));

            String expired = s.run("Alice /ah expired", "view Alice");
            // The expired view shows the returned listing with its price, and listing #1, still
            // active, is not in it.
            assertTrue(expired.contains("0: GOLD_INGOT x4 | Status: EXPIRED | Price: $50 | ID: #2"));
            assertFalse(expired.contains("ID: #1"));
            String taken = s.run("click Alice 0", "view Alice");
            assertTrue(taken.contains("[Alice] [Economy] You collected Gold Ingot."));
            assertFalse(taken.contains("GOLD_INGOT x4 |"));
            assertTrue(s.run("inv Alice").contains("GOLD_INGOT x4"));
            // Collected once: a second look hands nothing out.
            assertFalse(s.run("Alice /ah collect", "view Alice").contains("ID: #2"));
        }
    }

    @Test
    void listingThatDoesNotWhollyFitIsLeftUntilItDoes() {
        try (TestServer s = new TestServer(dir)) {
            // 64 - 10 + 6 leaves 60 diamonds in slot 0, and 2240 torches are 35 full stacks that
            // fill the other 35 main inventory slots.
            s.run("join Alice", "give Alice DIAMOND 64", "Alice /ah sell 100 10", "Alice /ah cancel 1",
                    "give Alice DIAMOND 6", "give Alice TORCH 2240");
            // Only 4 of the 10 would fit beside the 60 diamonds in slot 0.
            assertTrue(s.run("Alice /ah expired", "click Alice 0").contains("[Alice] [Economy] Your inventory is full."));
            // A claim that does not fully fit is refused as a whole; none of the 10 diamonds are
            // handed out.
            assertTrue(s.run("inv Alice").contains("slot 0: DIAMOND x60"));
            assertTrue(s.run("Alice /ah collect", "view Alice").contains("DIAMOND x10 | Status: CANCELLED"));

            // Listing the held torch stack frees slot 1 for the remaining 6 diamonds.
            s.run("hold Alice 1", "Alice /ah sell 5 64");
            assertTrue(s.run("Alice /ah collect", "click Alice 0").contains("[Alice] [Economy] You collected Diamond."));
            String inv = s.run("inv Alice");
            // The 10 diamonds are split 4 into slot 0 and 6 into the freed slot 1.
            assertTrue(inv.contains("slot 0: DIAMOND x64") && inv.contains("slot 1: DIAMOND x6"), inv);
            assertFalse(s.run("Alice /ah expired", "view Alice").contains("ID: #1"));
        }
    }

    @Test
    void listingWhoseItemLeftTheHandDuringTheWriteCannotBeCollected() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "give Alice DIAMOND 10");
            // The main-thread check runs on a later tick, so the stack moves to slot 5 in between.
            Bukkit.getScheduler().runTask(s.plugin(), () -> {
                PlayerInventory inv = Bukkit.getPlayer("Alice").getInventory();
                s.plugin().getAuctionManager().createListing(Bukkit.getPlayer("Alice"), 100, 10).join();
                inv.setItem(5, inv.getItemInMainHand());
                inv.setItemInMainHand(null);
            });
            // After one tick the diamonds are still with Alice in slot 5.
            assertTrue(s.run("tick 1", "inv Alice").contains("slot 5: DIAMOND x10"));
            assertFalse(s.run("Alice /ah expired", "view Alice").contains("ID: #1"));
            // No listing #1 can be claimed from the expired or collect view, so the moved stack is
            // not handed out a second time.
            assertFalse(s.run("Alice /ah collect", "view Alice").contains("ID: #1"));
        }
    }

    @Test
    void collectPurchaseOverflowAndOrderDeliveries() {
        try (TestServer s = new TestServer(dir)) {
            // 2304 stone is 36 stacks, which fill Bob's whole main inventory before he buys.
            s.run("join Alice", "join Bob", "give Alice DIAMOND 10", "Alice /ah sell 50 2", "give Bob STONE 2304");
            assertTrue(s.run("Bob /ah", "click Bob 0", "click Bob 11").contains("You bought Diamond for $50."));
            // The bought diamonds do not fit, so they go to the collect view as a purchase
            // overflow entry.
            assertFalse(s.run("inv Bob").contains("DIAMOND"));

            String collect = s.run("Bob /ah collect", "view Bob");
            assertTrue(collect.contains("0: DIAMOND x2 | Reason: Purchase overflow #1 | Type: collect-item"));
            String full = s.run("click Bob 0", "view Bob");
            // A refused claim keeps its collect entry for a later try.
            assertTrue(full.contains("[Bob] [Economy] Your inventory is full."));
            assertTrue(full.contains("Purchase overflow #1"));

            // Listing the held stack frees a slot.
            s.run("Bob /ah sell 1");
            assertTrue(s.run("Bob /ah collect", "click Bob 0").contains("[Bob] [Economy] You collected Diamond."));
            assertTrue(s.run("inv Bob").contains("slot 0: DIAMOND x2"));
            assertTrue(s.run("Bob /ah collect", "view Bob").contains("Nothing to collect."));

            // Alice holds her remaining 8 diamonds when she creates the order.
            assertTrue(s.run("Alice /order create 20 5").contains("Order created! ID: #1."));
            s.run("give Bob DIAMOND 3");
            // Bob's 2 bought diamonds plus 3 given make the 5 the order needs.
            assertTrue(s.run("Bob /order", "click Bob 0").contains("[Bob] [Economy] Order fulfilled."));
            String delivery = s.run("Alice /ah collect", "view Alice");
            assertTrue(delivery.contains("0: DIAMOND x5 | Reason: Order #1 | Type: collect-item"));
            assertTrue(s.run("click Alice 0").contains("[Alice] [Economy] You collected Diamond."));
            // The delivered 5 join Alice's 8 to make 13.
            assertTrue(s.run("inv Alice").contains("DIAMOND x13"));
        }
    }

    @Test
    void searchByWordsEnchantmentLevelAndPrompt() {
        try (TestServer s = new TestServer(dir)) {
            // Listing #1 is the sharpness 5 sword at 500, #2 the sharpness 3 sword at 300, and #3
            // the diamonds at 10.
            s.run("join Alice", "join Bob", "give Alice DIAMOND_SWORD 1 sharpness:5", "give Alice DIAMOND_SWORD 1 sharpness:3",
                    "give Alice DIAMOND 5", "Alice /ah sell 500", "hold Alice 1", "Alice /ah sell 300", "hold Alice 2", "Alice /ah sell 10");

            String sharp = s.run("Bob /ah search sharpness 5", "view Bob");
            assertTrue(sharp.contains("[view] Search: sharpness 5") && sharp.contains("ID: #1"));
            assertFalse(sharp.contains("ID: #2") || sharp.contains("ID: #3"));
            String words = s.run("Bob /ah search diamond sword", "view Bob");
            // Every word of the query must match, so plain diamonds fail to match diamond sword.
            assertTrue(words.contains("ID: #1") && words.contains("ID: #2") && !words.contains("ID: #3"));
            assertTrue(s.run("Bob /ah search emerald").contains("[Bob] [Economy] No results found for: emerald"));

            // Slot 50 opens a chat prompt for the search text.
            assertTrue(s.run("Bob /ah", "click Bob 50").contains("Type your input in chat."));
            String prompted = s.run("chat Bob sharpness 4", "view Bob");
            // A level in the query works as a minimum: sharpness 4 matches the level 5 sword but
            // not the level 3 one.
            assertTrue(prompted.contains("[view] Search: sharpness 4") && prompted.contains("ID: #1"));
            // Sorting a search keeps its query.
            String resorted = s.run("click Bob 46", "view Bob");
            assertTrue(resorted.contains("Search: sharpness 4") && resorted.contains("Sort: Lowest Price"));
            assertFalse(resorted.contains("ID: #2") || resorted.contains("ID: #3"));
            // Closing and reopening the menu leaves a fresh prompt for the next chat line.
            s.run("close Bob", "Bob /ah", "click Bob 50");
            assertTrue(s.run("chat Bob netherite").contains("No results found for: netherite"));
        }
    }

    @Test
    void adminRemoveAndClear() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Bob", "op Alice", "give Bob DIAMOND 10", "Bob /ah sell 10 2", "Bob /ah sell 20 2");

            // Both admin subcommands check permission before touching a listing.
            assertTrue(s.run("Bob /ah admin remove 1").contains("[Bob] [Economy] You do not have permission to do that."));
            assertTrue(s.run("Bob /ah admin clear").contains("[Bob] [Economy] You do not have permission to do that."));
            assertTrue(s.run("Alice /ah admin remove 1").contains("[Alice] [Economy] Listing #1 has been removed."));
            assertTrue(s.run("Alice /ah admin remove 99").contains("Listing #99 was not found."));
            String market = s.run("Bob /ah", "view Bob");
            assertTrue(market.contains("ID: #2") && !market.contains("ID: #1"));

            s.run("Bob /ah sell 30 2");
            // Only listings #2 and #3 are still active, so the count is 2.
            assertTrue(s.run("Alice /ah admin clear").contains("[Alice] [Economy] Cleared 2 active listings."));
            assertFalse(s.run("Bob /ah", "view Bob").contains("Seller: Bob"));
            // Removed listings go back to the seller, not away.
            String collect = s.run("Bob /ah collect", "view Bob");
            // Removed and cleared listings all wait in Bob's collect view as returns.
            assertTrue(collect.contains("ID: #1") && collect.contains("ID: #2") && collect.contains("ID: #3"));
        }
    }
}
