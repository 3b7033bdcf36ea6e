/*
 * Tests buy orders from creation to collection. A buyer creates an order for the item in hand,
 * with a price and an amount, and price × amount is reserved from the balance. Sellers fulfil
 * orders by clicking them in the /order view and are paid per item delivered, and the buyer claims
 * the goods through /ah collect. Cancelling refunds only the unfilled part. An action on an order
 * that was finished elsewhere while a view was still open reports the order as not found.
 */
package com.github.evlavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.evlavex.order.OrderMatchMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menus are driven by raw slot: 47 opens My Orders, 48 the create prompt, 49 the match toggle, 50
 * search, 46 sort, 53 next page and 45 previous page.
 */
class OrderTest {

    @TempDir
    Path dir;

    @Test
    void fulfilFromViewPartlyThenWhollyAndBuyerCollects() {
        try (TestServer s = new TestServer(dir)) {
            // Alice's single diamond becomes the order's template: 10 wanted at 5 each, so 50 is
            // reserved.
            s.run("join Alice", "join Bob", "give Alice DIAMOND 1");
            assertTrue(s.run("Alice /order create 5 10").contains("[Alice] [Economy] Order created! ID: #1."));

            // Bob delivers 4 of the 10 and is paid 4 × 5 = 20, leaving 6 open.
            String out = s.run("give Bob DIAMOND 4", "Bob /order", "click Bob 0", "view Bob", "vault Bob balance");
            assertTrue(out.contains("[Bob] [Economy] Order fulfilled."));
            assertTrue(out.contains("Remaining: 6/10"));
            assertTrue(out.contains("[vault] balance 1020.0"));

            // Bob brings more than the order still needs: only 6 are taken.
            out = s.run("give Bob DIAMOND 8", "click Bob 0", "view Bob", "vault Bob balance", "inv Bob");
            // He is paid 6 × 5 = 30 more, reaching 1050, and keeps 8 - 6 = 2 diamonds, while the
            // finished order leaves the view.
            assertTrue(out.contains("[Bob] [Economy] Order fulfilled."));
            assertFalse(out.contains("ID: #1"));
            assertTrue(out.contains("[vault] balance 1050.0"));
            assertTrue(out.contains("DIAMOND x2"));

            // Each fulfilment becomes its own entry in Alice's collection list, with the order as
            // the reason.
            out = s.run("Alice /ah collect", "view Alice");
            assertTrue(out.contains("0: DIAMOND x4 | Reason: Order #1"));
            assertTrue(out.contains("1: DIAMOND x6 | Reason: Order #1"));
            // Slot 0 is clicked twice because the list shifts up after each claim; 1 held + 4 + 6
            // = 11 diamonds stack in slot 0.
            out = s.run("click Alice 0", "click Alice 0", "inv Alice");
            assertTrue(out.contains("slot 0: DIAMOND x11"));
        }
    }

    @Test
    void fulfilRefusesOwnOrderMissingItemsAndCompletedOrder() {
        try (TestServer s = new TestServer(dir)) {
            // The template is a sharpness 3 sword, and the order asks for one at 5.
            s.run("join Alice", "join Bob", "join Carol", "give Alice DIAMOND_SWORD 1 sharpness:3",
                    "Alice /order create 5 1");
            assertTrue(s.run("Alice /order", "click Alice 0")
                    .contains("[Alice] [Economy] You cannot fulfill your own order."));

            // A plain sword or a weaker enchantment does not match an enchanted template.
            String out = s.run("give Bob DIAMOND_SWORD 1", "give Bob DIAMOND_SWORD 1 sharpness:2",
                    "give Bob GOLD_INGOT 5", "Bob /order", "click Bob 0", "vault Bob balance", "inv Bob");
            // Nothing Bob holds matches, so no item or money moves and his sharpness 2 sword stays
            // with him.
            assertTrue(out.contains("[Bob] [Economy] You do not have matching items to fulfill this order."));
            assertTrue(out.contains("[vault] balance 1000.0"));
            assertTrue(out.contains("DIAMOND_SWORD x1 {sharpness:2}"));

            // Bob's view still shows the order after Carol has completed it.
            out = s.run("give Carol DIAMOND_SWORD 1 sharpness:4", "Carol /order", "click Carol 0");
            assertTrue(out.contains("[Carol] [Economy] Order fulfilled."));
            // With a matching sword in hand, Bob's click on the finished order is still refused,
            // and both his sword and his balance stay put.
            out = s.run("give Bob DIAMOND_SWORD 1 sharpness:5", "click Bob 0", "vault Bob balance", "inv Bob");
            assertTrue(out.contains("[Bob] [Economy] That order could not be found."));
            assertTrue(out.contains("[vault] balance 1000.0"));
            assertTrue(out.contains("DIAMOND_SWORD x1 {sharpness:5}"));
        }
    }

    @Test
    void pagesSortAndSearchKeepTheirState() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The cap goes to 60 so Alice can hold 47 orders; the script's first line, /eco
            // reload, applies it.
            Path config = new File(s.dataFolder(), "config.yml").toPath();
            Files.writeString(config, Files.readString(config)
                    .replace("max-orders-per-player: 5", "max-orders-per-player: 60"));
            List<String> lines = new ArrayList<>(List.of("/eco reload", "join Alice", "join Bob",
                    "/eco set Alice 5000", "give Alice DIAMOND 1"));
            // There are 46 diamond orders priced 1 to 46, then one emerald order at 100 after
            // changing the held item. Together they reserve 1081 + 100 = 1181 of Alice's 5000.
            for (int price = 1; price <= 46; price++) {
                lines.add("Alice /order create " + price + " 1");
            }
            lines.addAll(List.of("give Alice EMERALD 1", "hold Alice 1", "Alice /order create 100 1"));
            String out = s.run(lines.toArray(String[]::new));
            assertTrue(out.contains("Order created! ID: #47."));

            // A page holds 45 orders, so 47 need two pages.
            out = s.run("Bob /order", "view Bob");
            assertTrue(out.contains("[view] Orders (1/2)"));
            assertTrue(out.contains("53: ARROW x1 Next Page"));
            out = s.run("click Bob 53", "view Bob");
            assertTrue(out.contains("[view] Orders (2/2)"));
            assertTrue(out.contains("45: ARROW x1 ← Previous Page"));

            // Sorting keeps the current page, so page 2 of the lowest-price order holds the two
            // highest prices, 46 and 100.
            out = s.run("click Bob 46", "view Bob");
            assertTrue(out.contains("[view] Orders (2/2)"));
            assertTrue(out.contains("Sort: Lowest Price"));
            assertTrue(out.contains("0: DIAMOND x1 | Buyer: Alice | Price: $46 each"));
            assertTrue(out.contains("1: EMERALD x1 | Buyer: Alice | Price: $100 each"));

            // The 46 diamond results also make two pages. Paging and sorting keep the search term,
            // so the emerald order never appears.
            out = s.run("click Bob 50", "chat Bob diamond", "view Bob");
            assertTrue(out.contains("[view] Order Search: diamond (1/2)"));
            out = s.run("click Bob 53", "click Bob 46", "view Bob");
            assertTrue(out.contains("[view] Order Search: diamond (2/2)"));
            assertTrue(out.contains("Sort: Lowest Price"));
            assertTrue(out.contains("0: DIAMOND x1 | Buyer: Alice | Price: $46 each"));
            assertFalse(out.contains("EMERALD"));

            // A search with no hits reports no results.
            assertTrue(s.run("click Bob 50", "chat Bob netherite")
                    .contains("[Bob] [Economy] No results found for: netherite"));
        }
    }

    @Test
    void createReservesMoneyByCommandAndButton() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "give Alice DIAMOND 1");
            // 2.5 × 10 = 25 is reserved, leaving 975.
            String out = s.run("Alice /order create 2.5 10", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] Order created! ID: #1."));
            assertTrue(out.contains("[vault] balance 975.0"));

            // Slot 48 opens the create prompt, which takes the price and the amount on one chat
            // line.
            out = s.run("Alice /order", "click Alice 48");
            assertTrue(out.contains("[Alice] Create Order"));
            // 3 × 7 = 21 more is reserved, so 975 - 21 = 954.
            out = s.run("chat Alice 3 7", "vault Alice balance", "Alice /order my", "view Alice");
            assertTrue(out.contains("[Alice] [Economy] Order created! ID: #2."));
            assertTrue(out.contains("[vault] balance 954.0"));
            assertTrue(out.contains("DIAMOND x7 | Price: $3 each | Remaining: 7/7"));
        }
    }

    @Test
    void createRefusesWithoutMoneyPastCapEmptyHandAndBadNumbers() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice");
            // An empty hand is refused even though the price and amount are valid.
            assertTrue(s.run("Alice /order create 5 2").contains("You must hold an item in your hand."));
            s.run("give Alice DIAMOND 1");
            // Five inputs are rejected as invalid amounts: a non-number price, a zero amount, a
            // negative price, a fractional amount, and a non-number price in the prompt.
            String out = s.run("Alice /order create x 1", "Alice /order create 1 0", "Alice /order create -1 2",
                    "Alice /order create 1 1.5", "Alice /order", "click Alice 48", "chat Alice abc 2");
            assertEquals(5, out.split("Please enter a valid amount\\.", -1).length - 1);
            // A missing amount gets the usage line, not an invalid-amount message.
            assertTrue(s.run("Alice /order create 1").contains("Usage: /order create <price> <amount>"));

            // 1001 × 1 is more than the 1000 balance, so nothing is reserved.
            out = s.run("Alice /order create 1001 1", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] You do not have enough money."));
            assertTrue(out.contains("[vault] balance 1000.0"));

            // Five orders at 1 each fill the default limit of five and reserve 5 in total.
            for (int i = 1; i <= 5; i++) {
                assertTrue(s.run("Alice /order create 1 1").contains("Order created! ID: #" + i + "."));
            }
            // A sixth order is refused both by command and through the prompt, and the balance
            // stays at 995.
            out = s.run("Alice /order create 1 1", "Alice /order", "click Alice 48", "chat Alice 1 1",
                    "vault Alice balance");
            assertEquals(2, out.split("You can only have 5 active orders\\.", -1).length - 1);
            assertTrue(out.contains("[vault] balance 995.0"));

            // Switching the held slot to 5, which is empty, makes the prompt refuse as well.
            out = s.run("hold Alice 5", "Alice /order", "click Alice 48", "chat Alice 1 1");
            assertTrue(out.contains("You must hold an item in your hand."));
        }
    }

    @Test
    void myOrdersCancelRefundsWhatIsStillReserved() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 1", "Alice /order create 2 5");
            // Clicking an order in My Orders cancels it.
            String out = s.run("Alice /order", "click Alice 47", "view Alice");
            assertTrue(out.contains("[view] My Orders"));
            // Cancelling order 1 refunds the whole 2 × 5 = 10.
            out = s.run("click Alice 0", "view Alice", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] Order #1 cancelled."));
            assertFalse(out.contains("ID: #1"));
            assertTrue(out.contains("[vault] balance 1000.0"));

            // After Bob fills 4 of 10, only the 6 left at 5 each come back.
            s.run("Alice /order create 5 10", "give Bob DIAMOND 4", "Bob /order", "click Bob 0");
            // Alice reserved 50 and was at 950. Bob filled 4, so only 6 × 5 = 30 comes back,
            // giving 980.
            out = s.run("Alice /order my", "click Alice 0", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] Order #2 cancelled."));
            assertTrue(out.contains("[vault] balance 980.0"));

            // A completed order in a stale view refunds nothing.
            s.run("Alice /order create 3 1", "Alice /order my", "give Bob DIAMOND 1", "Bob /order", "click Bob 0");
            // The 3 reserved for order 3 was paid out to Bob, so the balance stays at 980 - 3 =
            // 977.
            out = s.run("click Alice 0", "vault Alice balance");
            assertTrue(out.contains("[Alice] [Economy] That order could not be found."));
            assertTrue(out.contains("[vault] balance 977.0"));
        }
    }

    @Test
    void matchButtonSwitchesModeAndNewOrdersKeepIt() {
        try (TestServer s = new TestServer(dir)) {
            // Order 1 is created under the default MATERIAL mode, before any toggle.
            s.run("join Alice", "give Alice DIAMOND 1", "Alice /order create 1 1");
            // The toggle is held per player: orders 2 (by command) and 3 (by prompt) both take
            // STRICT, and order 4, made after toggling back, takes MATERIAL.
            assertTrue(s.run("Alice /order", "click Alice 49").contains("[Alice] [Economy] Order match set to STRICT."));
            s.run("Alice /order create 1 1", "click Alice 48", "chat Alice 1 1");
            assertTrue(s.run("Alice /order", "click Alice 49").contains("[Alice] [Economy] Order match set to MATERIAL."));
            s.run("Alice /order create 1 1");

            // getOrder returns a future, and join blocks until the database read completes.
            assertEquals(OrderMatchMode.MATERIAL, s.plugin().getDatabase().getOrder(1).join().getMatchMode());
            assertEquals(OrderMatchMode.STRICT, s.plugin().getDatabase().getOrder(2).join().getMatchMode());
            assertEquals(OrderMatchMode.STRICT, s.plugin().getDatabase().getOrder(3).join().getMatchMode());
            assertEquals(OrderMatchMode.MATERIAL, s.plugin().getDatabase().getOrder(4).join().getMatchMode());
        }
    }

    @Test
    void strictOrderTakesOnlyItemsLikeTheTemplate() {
        try (TestServer s = new TestServer(dir)) {
            // STRICT is switched on before the order is made, so only a sword like the sharpness 3
            // template is accepted, and a stronger enchantment does not count.
            s.run("join Alice", "join Bob", "give Alice DIAMOND_SWORD 1 sharpness:3", "Alice /order", "click Alice 49",
                    "Alice /order create 5 1", "give Bob DIAMOND_SWORD 1 sharpness:4");
            assertTrue(s.run("Bob /order", "click Bob 0")
                    .contains("[Bob] [Economy] You do not have matching items to fulfill this order."));
            // Only the sharpness 3 sword is taken, and the sharpness 4 one stays in slot 0.
            String out = s.run("give Bob DIAMOND_SWORD 1 sharpness:3", "Bob /order", "click Bob 0", "inv Bob");
            assertTrue(out.contains("[Bob] [Economy] Order fulfilled."));
            assertTrue(out.contains("slot 0: DIAMOND_SWORD x1 {sharpness:4}") && !out.contains("sharpness:3"), out);
        }
    }
}
