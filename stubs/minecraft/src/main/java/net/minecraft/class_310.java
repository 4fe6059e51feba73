// Stand-in for the Minecraft client (MinecraftClient): screen, player, world, HUD, window and
// the task queue the main thread runs; tick() is one pass of the stand-in client's loop.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041(640, 360);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_9779 tickCounter = new class_9779();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Runs the task on the main thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Opens a screen, or closes the open one with null. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** One tick: queued tasks, the end-of-tick listeners, then a frame drawn into the sink. */
    public void tick(Consumer<String> frameSink) {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        frameSink.accept("[FRAME] " + (field_1755 == null ? "no screen" : field_1755.getClass().getSimpleName()));
        class_332 graphics = new class_332(frameSink);
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, tickCounter);
        if (field_1755 != null) {
            field_1755.method_25394(graphics, 0, 0, 0f);
        }
        frameSink.accept("[END FRAME]");
    }
}
