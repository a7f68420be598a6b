// Stand-in for the game that loads the mod (Minecraft 1.20.1 with Forge can't be had here). Like Forge, it finds
// the mod by its annotations in the compiled classes on the class path: it constructs the @Mod class and registers
// the static @SubscribeEvent methods of each @Mod.EventBusSubscriber class. The working folder stands for the game
// folder. It opens the title screen, then plays one player on a server, with the name and operator level of its
// arguments: each input line presses the button of that label on the open screen, or else is the player's chat
// message, whose replies it awaits before the next line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public class Game {
    private static final List<Method> SUBSCRIBERS = new ArrayList<>();
    private static volatile long lastOutput = System.nanoTime();

    public static void main(String[] args) throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                lastOutput = System.nanoTime();
                console.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                lastOutput = System.nanoTime();
                console.write(b, off, len);
            }
        }, true));
        loadMods();

        Minecraft minecraft = new Minecraft();
        minecraft.m_91152_(new TitleScreen());
        render(minecraft.screen);

        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, args.length > 0 ? args[0] : "Steve", 8.5, 64.0, -3.5);
        player.permissionLevel = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String message = line;
            Button button = minecraft.screen.children().stream()
                    .filter(b -> b.getMessage().getString().equals(message)).findFirst().orElse(null);
            if (button != null) {
                button.onPress();
                render(minecraft.screen);
            } else {
                server.execute(() -> {
                    System.out.println("<" + player.m_7755_().getString() + "> " + message);
                    post(new ServerChatEvent(player, message));
                });
                awaitQuiet();
            }
        }
        awaitQuiet();
        System.exit(0);
    }

    /** Waits until nothing has been printed for two seconds: the replies in flight have come. */
    private static void awaitQuiet() throws InterruptedException {
        do {
            Thread.sleep(100);
        } while (System.nanoTime() - lastOutput < 2_000_000_000L);
    }

    /** Constructs each @Mod class and registers the event subscribers found in the class path's folders. */
    public static void loadMods() throws Exception {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            // Jars on the class path are skipped, so only classes compiled to folders are found,
            // unlike Forge, which also scans mod jars.
            if (!Files.isDirectory(root)) {
                continue;
            }
            List<Path> classFiles;
            try (Stream<Path> files = Files.walk(root)) {
                classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classFiles) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Game.class.getClassLoader());
                // Dist and modid are ignored, so every such class is registered, unlike Forge,
                // which registers only subscribers meant for the running side.
                if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                    for (Method method : type.getMethods()) {
                        if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                            SUBSCRIBERS.add(method);
                        }
                    }
                }
                if (type.isAnnotationPresent(Mod.class)) {
                    ModLoadingContext.get().activeModId = type.getAnnotation(Mod.class).value();
                    type.getConstructor().newInstance();
                }
            }
        }
    }

    /** Posts an event to each subscriber whose parameter takes it. */
    public static void post(Object event) {
        for (Method subscriber : SUBSCRIBERS) {
            if (subscriber.getParameterTypes()[0].isInstance(event)) {
                try {
                    subscriber.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Event subscriber failed: " + subscriber, e);
                }
            }
        }
    }

    private static void render(Screen screen) {
        System.out.println("== " + screen.f_96539_.getString() + " ==");
        screen.m_88315_(new GuiGraphics(), 0, 0, 0);
    }
}
