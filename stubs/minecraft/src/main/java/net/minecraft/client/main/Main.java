// Stand-in for the Minecraft client with Fabric Loader, the host that runs the mod. It creates
// the "client" entrypoints named in the fabric.mod.json files on the classpath, calls
// onInitializeClient, then runs the client loop at 20 ticks a second. Commands on standard input,
// one a line, run on the main thread between ticks, one a tick, as a player and the game server
// would; the end of input quits. Other stand-ins add commands through COMMANDS.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Runs the client entrypoints, then a fixed-rate loop in which each tick takes at most one queued
 * input line, runs it, and ticks the client.
 */
public final class Main {
    /** Commands other stand-ins add, by name; a built-in command of the same name runs first. */
    public static final Map<String, Consumer<String>> COMMANDS = new ConcurrentHashMap<>();

    private static final long TICK_MS = 50;

    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        class_310 client = new class_310();
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line.strip());
                }
            } catch (Exception e) {
                System.out.println("[CLIENT] Standard input failed: " + e.getMessage());
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[CLIENT] Ready");

        long waitUntil = 0;
        boolean printFrame = false;
        while (true) {
            long start = System.currentTimeMillis();
            // While a wait runs, lines stay queued but ticks go on; for example, wait 1.5 holds
            // input for 1500 ms.
            String line = start >= waitUntil ? input.poll() : null;
            if (line != null && !line.isEmpty()) {
                String[] parts = line.split(" ", 2);
                String name = parts[0];
                String arg = parts.length > 1 ? parts[1] : "";
                class_437 screen = client.field_1755;
                boolean known = true;
                try {
                    switch (name) {
                        case "quit" -> {
                            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                            System.out.println("[CLIENT] Stopped");
                            System.exit(0);
                        }
                        case "key" -> {
                            int code = Integer.parseInt(arg);
                            if (screen != null) screen.method_25404(new class_11908(code));
                            else class_304.method_1420(code);
                        }
                        case "type" -> {
                            if (screen != null && screen.method_25399() instanceof class_342 field) field.method_1867(arg);
                        }
                        case "click" -> {
                            // A click with fewer than two numbers throws and is reported below as
                            // a bad command.
                            String[] xy = arg.split(" ");
                            if (screen != null) screen.method_25402(new class_11909(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])), false);
                        }
                        case "scroll" -> {
                            if (screen != null) screen.method_25401(0, 0, 0, Double.parseDouble(arg));
                        }
                        case "screen" -> printFrame = true;
                        case "wait" -> waitUntil = start + (long) (Double.parseDouble(arg) * 1000);
                        case "join" -> {
                            client.field_1724 = new class_746();
                            client.field_1687 = new class_638();
                        }
                        default -> known = false;
                    }
                    Consumer<String> added = COMMANDS.get(name);
                    if (added != null) added.accept(arg);
                    else if (!known) System.out.println("[CLIENT] Unknown command: " + name);
                } catch (RuntimeException e) {
                    System.out.println("[CLIENT] Bad command '" + line + "': " + e);
                }
            }
            boolean print = printFrame;
            printFrame = false;
            client.tick(print ? System.out::println : frameLine -> {});
            // A tick taking 50 ms or more gets no sleep, so the loop falls behind rather than
            // skipping ticks.
            Thread.sleep(Math.max(0, TICK_MS - (System.currentTimeMillis() - start)));
        }
    }
}
