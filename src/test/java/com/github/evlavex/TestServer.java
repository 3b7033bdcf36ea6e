package com.github.evlavex;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;

import standin.StandInServer;

/**
 * Runs the plugin in the stand-in server the way the README starts it, fed with console lines.
 * The plugin is loaded from target/classes, which holds the same classes and resources as the jar.
 */
final class TestServer implements AutoCloseable {

    private final Path dir;
    private final List<String> out = new CopyOnWriteArrayList<>();
    private StandInServer server;

    TestServer(Path dir) {
        this.dir = dir;
        start();
    }

    private void start() {
        server = new StandInServer(dir.toFile(), out::add);
        server.loadPlugin(new File("target/classes"));
    }

    /** Runs each line in turn and returns everything printed meanwhile, one line per entry. */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            server.run(line);
        }
        return String.join("\n", new ArrayList<>(out.subList(from, out.size())));
    }

    /** Disables and enables the plugin again on the same working folder. */
    void restart() {
        server.stop();
        start();
    }

    EvlaVexPlugin plugin() {
        return (EvlaVexPlugin) Bukkit.getPluginManager().getPlugin("SimpleEconommy");
    }

    File dataFolder() {
        return new File(dir.toFile(), "plugins/SimpleEconommy");
    }

    @Override
    public void close() {
        server.stop();
    }
}
