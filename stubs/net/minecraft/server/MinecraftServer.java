// Stand-in for Minecraft 1.20.1's MinecraftServer (the game can't be had here): one server thread runs its tasks.
package net.minecraft.server;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class MinecraftServer implements Executor {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Commands commands = new Commands();

    /** createCommandSourceStack */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack("server", 4);
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    @Override
    public void execute(Runnable task) {
        // Always queued; Minecraft runs server-thread calls at once.
        serverThread.execute(task);
    }
}
