/*
 * Tests the economy end to end by scripting a running server and checking what it prints. Each
 * test builds a TestServer on a JUnit temporary directory and feeds it lines through run: joins
 * and quits, player and console commands, ticks, and the vault, papi, tab and chat probes. It then
 * asserts on the text returned, or on rows read straight from database.db. New accounts start at
 * 1000, and amounts print in compact form, so 1250 shows as $1.25K and 10^12 as $1T. Tests that
 * edit config or message files issue a reload command, and persistence tests call restart on the
 * same directory.
 */
package com.github.evlavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each output line starts with a bracketed speaker such as [Alice], [console], [vault] or [papi],
 * so a check can tell who saw a message as well as what it said.
 */
class EconomyTest {

    /**
     * JUnit gives each test method its own directory, so no data folder or database carries over
     * between tests; restart inside one test keeps using it.
     */
    @TempDir
    Path dir;

    /** The balance stored in database.db for a name, or null when there is no row. */
    private static Double stored(TestServer s, String name) throws Exception {
        // Opens a separate JDBC connection to the SQLite file, so it sees only what the plugin has
        // already written to disk, which is how the tests tell a saved balance from one changed in
        // memory.
        String url = "jdbc:sqlite:" + new File(s.dataFolder(), "database.db").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(url);
             PreparedStatement ps = c.prepareStatement("SELECT balance FROM accounts WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // Returning null instead of 0 lets a test tell a missing account from one holding
                // zero.
                return rs.next() ? rs.getDouble(1) : null;
            }
        }
    }

    /**
     * Rewrites a data file in place with plain text replacement.
     */
    private static void edit(File file, String from, String to) throws Exception {
        String text = Files.readString(file.toPath());
        // Fails with the search text as its message when the file lacks it, so an edit can never
        // do nothing without being noticed.
        assertTrue(text.contains(from), from);
        Files.writeString(file.toPath(), text.replace(from, to));
    }

    @Test
    void enableCreatesFilesAndHooksAndStopSavesChangedAccounts() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // database.db is checked alongside the YAML files, so the store must exist right after
            // enable, before any player joins.
            for (String f : new String[]{"config.yml", "messages.yml", "shops.yml", "worth.yml", "database.db"}) {
                assertTrue(new File(s.dataFolder(), f).isFile(), f);
            }
            // The /money line and both probes come before the eco changes, so all three read the
            // 1000 starting balance.
            String out = s.run("join Alice", "join Bob", "Alice /money",
                    "vault Alice balance", "papi Alice %simpleeconommy_balance_raw%",
                    "/eco give Alice 250", "/eco take Bob 100");
            assertTrue(out.contains("[Alice] [Economy] Your balance: $1K"), out);
            assertTrue(out.contains("[vault] balance 1000.0"), out);
            assertTrue(out.contains("[papi] 1000.0"), out);

            // Neither player quits: only the shutdown save can keep these changes.
            s.restart();
            // Expected after the restart: Alice 1000 + 250 = 1250, shown as $1.25K, and Bob 1000 -
            // 100 = 900.
            out = s.run("join Alice", "join Bob", "Alice /money", "Bob /money");
            assertTrue(out.contains("[Alice] [Economy] Your balance: $1.25K"), out);
            assertTrue(out.contains("[Bob] [Economy] Your balance: $900"), out);
        }
    }

    @Test
    void accountsAreCreatedSavedOnQuitByAutosaveAndSurviveRestart() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice");
            // Joining alone is enough to write a row holding the starting balance.
            assertEquals(1000.0, stored(s, "Alice"));
            s.run("/eco give Alice 250", "quit Alice");
            // Quitting stores the 1250 left by the give.
            assertEquals(1250.0, stored(s, "Alice"));

            s.run("join Bob", "/eco give Bob 500");
            // The give to Bob has only changed the balance in memory, so the row still reads 1000
            // until something saves it.
            assertEquals(1000.0, stored(s, "Bob"));
            // autosave-interval-minutes 5 = 6000 ticks
            s.run("tick 6000");
            // After 6000 ticks the row holds 1000 + 500.
            assertEquals(1500.0, stored(s, "Bob"));

            s.restart();
            // Alice's 1250 comes back from the database after the restart, while Carol, never seen
            // before, gets a fresh 1000.
            String out = s.run("join Alice", "Alice /money", "join Carol", "Carol /money");
            assertTrue(out.contains("[Alice] [Economy] Your balance: $1.25K"), out);
            assertTrue(out.contains("[Carol] [Economy] Your balance: $1K"), out);
        }
    }

    @Test
    void balanceOfSelfAndOthers() {
        try (TestServer s = new TestServer(dir)) {
            // Alice is opped and may look up other players; Bob is not. The two lines without a
            // player name run as the console.
            String out = s.run("join Alice", "join Bob", "op Alice", "/eco set Bob 750",
                    "Bob /money", "Alice /money Bob", "Bob /money Alice", "Alice /money Zed",
                    "/money", "/money Bob");
            assertTrue(out.contains("[Bob] [Economy] Your balance: $750"), out);
            assertTrue(out.contains("[Alice] [Economy] Bob's balance: $750"), out);
            // Bob asking for Alice is refused, and the check after it makes sure no balance of
            // Alice's was printed to anyone.
            assertTrue(out.contains("[Bob] [Economy] You do not have permission to do that."), out);
            assertFalse(out.contains("Alice's balance"), out);
            assertTrue(out.contains("[Alice] [Economy] Player not found."), out);
            // The console has no balance of its own, so a bare /money from it gets the usage line
            // instead.
            assertTrue(out.contains("[console] [Economy] Usage: /money <player>"), out);
            assertTrue(out.contains("[console] [Economy] Bob's balance: $750"), out);
        }
    }

    @Test
    void payMovesMoneyAndRefusesWithoutChangingBalances() {
        try (TestServer s = new TestServer(dir)) {
            // Alice ends at 1000 - 250 = 750 and Bob at 1000 + 250 = 1250.
            String out = s.run("join Alice", "join Bob", "Alice /pay Bob 250", "Alice /money", "Bob /money");
            assertTrue(out.contains("[Alice] [Economy] You sent $250 to Bob."), out);
            assertTrue(out.contains("[Bob] [Economy] You received $250 from Alice."), out);
            assertTrue(out.contains("[Alice] [Economy] Your balance: $750"), out);
            assertTrue(out.contains("[Bob] [Economy] Your balance: $1.25K"), out);

            // Each refusal is taken from the output of its own run, so one message cannot satisfy
            // two checks.
            assertTrue(s.run("Alice /pay Alice 5").contains("[Alice] [Economy] You cannot pay yourself."));
            assertTrue(s.run("Alice /pay Bob abc").contains("[Alice] [Economy] Please enter a valid amount."));
            assertTrue(s.run("Alice /pay Bob 751").contains("[Alice] [Economy] You do not have enough money."));
            assertTrue(s.run("Alice /pay Zed 5").contains("[Alice] [Economy] Player not found."));
            assertTrue(s.run("/pay Bob 5").contains("[console] [Economy] This command can only be used by players."));
            // max-balance is 10^12: Bob at the cap cannot receive even 1.
            s.run("/eco set Bob 1000000000000");
            // Bob is exactly at the cap, so even a payment of 1 is refused before any money moves,
            // and Bob receives no message.
            out = s.run("Alice /pay Bob 1");
            assertTrue(out.contains("[Alice] [Economy] The target player has reached the maximum balance."), out);
            assertFalse(out.contains("[Bob]"), out);

            // None of the refusals changed anything: Alice is still at 750 and Bob at 10^12, shown
            // as $1T.
            out = s.run("Alice /money", "Bob /money");
            assertTrue(out.contains("[Alice] [Economy] Your balance: $750"), out);
            assertTrue(out.contains("[Bob] [Economy] Your balance: $1T"), out);
        }
    }

    @Test
    void ecoChangesBalancesFromOpAndConsoleWithinLimits() {
        try (TestServer s = new TestServer(dir)) {
            // Op Alice and the console each run all four subcommands. The trace is 1000 + 1000
            // (1k) = 2000, then - 500 = 1500, set 3000, reset 1000, + 250 = 1250, - 100 = 1150,
            // set 2250, reset 1000.
            String out = s.run("join Alice", "join Bob", "op Alice",
                    "Alice /eco give Bob 1k", "Alice /eco take Bob 500", "Alice /eco set Bob 3000",
                    "Alice /eco reset Bob", "/eco give Bob 250", "/eco take Bob 100", "/eco set Bob 2250",
                    "/eco reset Bob");
            assertTrue(out.contains("[Alice] [Economy] Gave $1K to Bob. New balance: $2K"), out);
            assertTrue(out.contains("[Alice] [Economy] Took $500 from Bob. New balance: $1.5K"), out);
            assertTrue(out.contains("[Alice] [Economy] Set Bob's balance to $3K."), out);
            assertTrue(out.contains("[Alice] [Economy] Reset Bob's balance to $1K."), out);
            assertTrue(out.contains("[console] [Economy] Gave $250 to Bob. New balance: $1.25K"), out);
            assertTrue(out.contains("[console] [Economy] Took $100 from Bob. New balance: $1.15K"), out);
            assertTrue(out.contains("[console] [Economy] Set Bob's balance to $2.25K."), out);
            assertTrue(out.contains("[console] [Economy] Reset Bob's balance to $1K."), out);

            out = s.run("Bob /eco give Bob 5", "Bob /eco set Alice 0", "Bob /eco reset Alice");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the number of times the message appears; all three of Bob's commands must be
            // refused.
            assertEquals(3, out.split("You do not have permission to do that.", -1).length - 1, out);

            // Bob holds 1000, so a give of 10^12 would land at 10^12 + 1000, past the cap.
            out = s.run("/eco give Bob 1000000000000");
            assertTrue(out.contains("[console] [Economy] This would exceed the maximum balance."), out);
            // Set is compared with the cap directly, so one above 10^12 fails, while exactly 10^12
            // was accepted earlier.
            out = s.run("/eco set Bob 1000000000001");
            assertTrue(out.contains("[console] [Economy] This would exceed the maximum balance."), out);
            // Taking 1001 from 1000 would go below zero, which the packaged allow-negative: false
            // refuses.
            out = s.run("/eco take Bob 1001");
            assertTrue(out.contains("[console] [Economy] You do not have enough money."), out);
            // A negative set and a zero give are both invalid amounts, and Bob stays at 1000.
            out = s.run("/eco set Bob -5", "/eco give Bob 0");
            assertEquals(2, out.split("Please enter a valid amount.", -1).length - 1, out);
            assertTrue(s.run("Bob /money").contains("[Bob] [Economy] Your balance: $1K"));

            // Zero is a valid target for set, although it is not a valid amount for give.
            out = s.run("/eco set Bob 0", "Bob /money");
            assertTrue(out.contains("[console] [Economy] Set Bob's balance to $0."), out);
            assertTrue(out.contains("[Bob] [Economy] Your balance: $0"), out);
        }
    }

    @Test
    void allowNegativeLetsTakePayAndVaultGoBelowZero() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The default refusals are covered above; with the setting on, each debit goes through.
            edit(new File(s.dataFolder(), "config.yml"), "allow-negative: false", "allow-negative: true");
            // The reload picks up the flag. Alice goes from 1000 - 1500 = -500, then pays 200 to
            // reach -700. Bob goes from 1000 + 200 = 1200 and withdraws 1300 to reach -100.
            String out = s.run("/eco reload", "join Alice", "join Bob", "/eco take Alice 1500",
                    "Alice /pay Bob 200", "vault Bob withdraw 1300", "vault Alice balance");
            assertTrue(out.contains("[console] [Economy] Took $1.5K from Alice."), out);
            assertTrue(out.contains("[Alice] [Economy] You sent $200 to Bob."), out);
            assertTrue(out.contains("[vault] SUCCESS amount=1300.0 balance=-100.0"), out);
            assertTrue(out.contains("[vault] balance -700.0"), out);
        }
    }

    @Test
    void reloadRereadsConfigAndMessages() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Bob", "op Alice");
            File config = new File(s.dataFolder(), "config.yml");
            // These edits are made while Alice and Bob are online. Only Carol, who joins after the
            // reload, shows the new 500 start, the G symbol and the Bank prefix.
            edit(config, "starting-balance: 1000.0", "starting-balance: 500.0");
            edit(config, "currency-symbol: \"$\"", "currency-symbol: \"G\"");
            edit(new File(s.dataFolder(), "messages.yml"), "prefix: \"&8[&aEconomy&8] \"", "prefix: \"&7[Bank] \"");
            String out = s.run("Alice /eco reload", "join Carol", "Carol /money");
            assertTrue(out.contains("[Alice] [Bank] All configuration files reloaded."), out);
            assertTrue(out.contains("[Carol] [Bank] Your balance: G500"), out);

            // The second round changes config, worth.yml and shops.yml and reloads through /ah
            // reload, which must reread all of them.
            edit(config, "starting-balance: 500.0", "starting-balance: 2000.0");
            edit(config, "max-balance: 1000000000000.0", "max-balance: 5000.0");
            edit(new File(s.dataFolder(), "worth.yml"), "sell: 60.0", "sell: 75.0");
            edit(new File(s.dataFolder(), "shops.yml"), "  ores:", "  gems:");
            // Bob's reload is refused for lack of permission before Alice's succeeds. Dave joins
            // at 2000, and a give of 3001 would make 5001, above the new 5000 cap.
            out = s.run("Bob /ah reload", "Alice /ah reload", "join Dave", "Dave /money",
                    "/eco give Dave 3001", "Alice /worth DIAMOND", "Alice /shop ores");
            assertTrue(out.contains("[Bob] [Bank] You do not have permission to do that."), out);
            assertTrue(out.contains("[Alice] [Bank] All configuration files reloaded."), out);
            assertTrue(out.contains("[Dave] [Bank] Your balance: G2K"), out);
            assertTrue(out.contains("[console] [Bank] This would exceed the maximum balance."), out);
            assertTrue(out.contains("[Alice] [Bank] Diamond is worth G75 each."), out);
            // The ores category was renamed to gems on disk, so the old name is unknown after the
            // reload.
            assertTrue(out.contains("[Alice] [Bank] Category not found: ores"), out);
        }
    }

    @Test
    void chatPromptIsAnsweredCancelledOrTimesOut() {
        try (TestServer s = new TestServer(dir)) {
            // Clicking slot 50 of the /ah menu starts a chat prompt, and the answer is then used
            // as a search term.
            String out = s.run("join Alice", "Alice /ah", "click Alice 50");
            assertTrue(out.contains("Type your input in chat. Type cancel to abort."), out);
            out = s.run("chat Alice diamond");
            assertTrue(out.contains("[Alice] [Economy] No results found for: diamond"), out);
            // The prompt takes the answer, so it never shows up as ordinary chat.
            assertFalse(out.contains("<Alice>"), out);

            s.run("Alice /ah", "click Alice 50");
            out = s.run("chat Alice cancel");
            // The word cancel ends the prompt without running a search.
            assertTrue(out.contains("[Alice] Input cancelled."), out);
            assertFalse(out.contains("<Alice>") || out.contains("No results"), out);

            s.run("Alice /ah", "click Alice 50");
            // The server also ticks in real time, so stay clear of the exact 2400-tick edge.
            out = s.run("tick 2300");
            assertFalse(out.contains("timed out"), out);
            // 2300 + 100 = 2400 ticks reaches the timeout.
            out = s.run("tick 100");
            assertTrue(out.contains("[Alice] Input timed out."), out);
            // Once the prompt has timed out, the same text is ordinary chat and no search runs.
            out = s.run("chat Alice diamond");
            assertTrue(out.contains("<Alice> diamond"), out);
            assertFalse(out.contains("No results"), out);
        }
    }

    @Test
    void vaultReadsAndChangesBalances() {
        try (TestServer s = new TestServer(dir)) {
            // Starting from 1000: has 1000 is true and has 1001 false, deposit 250 gives 1250,
            // withdraw 2000 fails with no change, and withdraw 50 leaves 1200.
            String out = s.run("join Alice", "vault Alice balance", "vault Alice has 1000", "vault Alice has 1001",
                    "vault Alice deposit 250", "vault Alice withdraw 2000", "vault Alice withdraw 50",
                    "Alice /money");
            assertTrue(out.contains("[vault] balance 1000.0"), out);
            // The two has replies must appear on adjacent lines, in the order they were asked.
            assertTrue(out.contains("[vault] has true\n[vault] has false"), out);
            assertTrue(out.contains("[vault] SUCCESS amount=250.0 balance=1250.0"), out);
            assertTrue(out.contains("[vault] FAILURE You do not have enough money."), out);
            assertTrue(out.contains("[vault] SUCCESS amount=50.0 balance=1200.0"), out);
            assertTrue(out.contains("[Alice] [Economy] Your balance: $1.2K"), out);

            // Vault failures carry the plugin's own message texts, without the [Economy] prefix.
            out = s.run("vault Alice deposit 1000000000000", "vault Alice withdraw -5");
            assertTrue(out.contains("[vault] FAILURE This would exceed the maximum balance."), out);
            assertTrue(out.contains("[vault] FAILURE Please enter a valid amount."), out);
        }
    }

    @Test
    void placeholdersShowTheBalance() {
        try (TestServer s = new TestServer(dir)) {
            // All three placeholders are expanded in one line: 2250 prints as $2.25K formatted,
            // 2250.0 raw and $2.25K compact.
            String out = s.run("join Alice", "/eco set Alice 2250",
                    "papi Alice %simpleeconommy_balance% %simpleeconommy_balance_raw% %simpleeconommy_balance_compact%");
            assertTrue(out.contains("[papi] $2.25K 2250.0 $2.25K"), out);
        }
    }

    @Test
    void tabCompletionFollowsPermissions() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Bob", "op Alice");
            // Alice's list also has admin and reload. Bob's result is compared exactly, so any
            // extra entry would fail the test.
            assertTrue(s.run("tab Alice /ah ").contains("[tab] sell, selling, expired, collect, cancel, search, admin, reload"));
            assertEquals("[tab] sell, selling, expired, collect, cancel, search", s.run("tab Bob /ah "));
            assertTrue(s.run("tab Alice /eco ").contains("[tab] give, take, set, reset, reload"));
            // Bob is offered no /eco subcommands at all.
            assertEquals("[tab] ", s.run("tab Bob /eco "));
            // Player-name arguments complete from the players online.
            assertTrue(s.run("tab Alice /eco give ").contains("[tab] Alice, Bob"));
            assertTrue(s.run("tab Alice /order ").contains("[tab] create, my"));
        }
    }
}
