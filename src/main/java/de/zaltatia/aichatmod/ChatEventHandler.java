/*
 * Listens for server chat, sends each player's message to Gemini asynchronously and sends the
 * reply back to that player as a styled chat line. A message equal to !clear, in any case, instead
 * clears that player's stored context. When cheat mode is on, the raw reply is scanned for
 * bracketed tags such as [GIVE:item:n] or [COMMAND:...], and each match becomes a server command.
 * Text from [COMMAND:...] first goes through processCommand, which closes dangling brackets and
 * can rewrite summon commands, for example into a MULTI_SUMMON:count:command string that
 * processAICommands expands into repeated runs.
 */
package de.zaltatia.aichatmod;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "sarosaichatmod")
public class ChatEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String CLEAR_CONTEXT_COMMAND = "!clear";

    private static final Pattern BOLD_PATTERN = Pattern.compile("\\*\\*(.*?)\\*\\*");
    private static final Pattern ITALIC_PATTERN = Pattern.compile("\\*(.*?)\\*");
    private static final Pattern CODE_PATTERN = Pattern.compile("`(.*?)`");
    private static final Pattern HEADING_PATTERN = Pattern.compile("^(#{1,3})\\s+(.+)$", Pattern.MULTILINE);
    private static final Pattern LIST_ITEM_PATTERN = Pattern.compile("^-\\s+(.+)$", Pattern.MULTILINE);

    /**
     * The lazy (.*?) groups grow until the rest of the tag fits, so colons inside an item id
     * survive: [GIVE:minecraft:diamond:3] gives item minecraft:diamond and count 3.
     */
    private static final Pattern GIVE_COMMAND_PATTERN = Pattern.compile("\\[GIVE:(.*?):(\\d+)\\]");
    private static final Pattern CLEAR_INVENTORY_PATTERN = Pattern.compile("\\[CLEAR_INVENTORY\\]");
    private static final Pattern REMOVE_ITEM_PATTERN = Pattern.compile("\\[REMOVE:(.*?):(\\d+)\\]");
    private static final Pattern KILL_PLAYER_PATTERN = Pattern.compile("\\[KILL\\]");

    private static final Pattern EFFECT_PATTERN = Pattern.compile("\\[EFFECT:(.*?):(\\d+):(\\d+)\\]");
    private static final Pattern WEATHER_PATTERN = Pattern.compile("\\[WEATHER:(.*?)\\]");
    private static final Pattern TIME_PATTERN = Pattern.compile("\\[TIME:(\\d+)\\]");

    private static final Pattern EXECUTE_COMMAND_PATTERN = Pattern.compile("\\[COMMAND:((?:[^\\[\\]]|\\[[^\\[\\]]*\\])*(?:\\[[^\\[\\]]*)?)\\]");
    /**
     * Group 1 is the entity id and group 2 is everything after it, or null when nothing follows.
     */
    private static final Pattern SUMMON_COMMAND_PATTERN = Pattern.compile("^summon\\s+(\\S+)(?:\\s+(.*))?$");
    private static final Pattern COUNT_PATTERN = Pattern.compile("\\{Count:(\\d+)\\}");

    private static final Pattern SETBLOCK_COMMAND_PATTERN = Pattern.compile("^setblock\\s+(.*)$");
    private static final Pattern FILL_COMMAND_PATTERN = Pattern.compile("^fill\\s+(.*)$");
    private static final Pattern KILL_COMMAND_PATTERN = Pattern.compile("^kill\\s+(@[a-z]\\[.*?)$");

    /**
     * Nothing here cancels the event, so the player's own message is still posted as usual. The AI
     * reply arrives later.
     */
    @SubscribeEvent
    public static void onChatMessage(ServerChatEvent event) {
        if (event.getPlayer() == null) {
            return;
        }

        String message = event.getRawText();
        var player = event.getPlayer();

        // This check comes before the RESPOND_TO_TEXT_MESSAGES check, so clearing works even when
        // replies are turned off.
        if (message.equalsIgnoreCase(CLEAR_CONTEXT_COMMAND)) {
            GeminiClient.clearContext(player.m_20148_());
            event.getPlayer().m_213846_(
                    Component.m_237113_("Chat context has been cleared.")
                            .m_130940_(ChatFormatting.GREEN)
            );
            return;
        }

        if(!Config.RESPOND_TO_TEXT_MESSAGES.get()) {
            return;
        }

        // thenAcceptAsync without an executor runs its callback on the common fork-join pool, so
        // sending the reply and running commands are queued back through execute on the object
        // returned by m_20194_().
        GeminiClient.getAIResponseAsync(player, message)
                .thenAcceptAsync(aiResponse -> {
                    try {
                        MutableComponent formattedResponse = formatMarkdown(aiResponse);

                        Component response = Component.m_237113_("[AI] ")
                                .m_130940_(ChatFormatting.DARK_AQUA)
                                .m_7220_(formattedResponse);

                        event.getPlayer().m_20194_().execute(() -> {
                            event.getPlayer().m_213846_(response);

                            // Cheat mode is read when the queued task runs, and processAICommands
                            // checks it again on entry.
                            if (Config.ENABLE_CHEAT_AI.get()) {
                                processAICommands(aiResponse, player);
                            }
                        });
                    } catch (Exception e) {
                        // The fallback keeps the raw reply as plain white text, so markdown
                        // markers stay visible but the player still gets an answer.
                        LOGGER.error("Error in Markdown formatting: " + e.getMessage(), e);
                        Component fallbackResponse = Component.m_237113_("[AI] ")
                                .m_130940_(ChatFormatting.DARK_AQUA)
                                .m_7220_(Component.m_237113_(aiResponse).m_130940_(ChatFormatting.WHITE));

                        event.getPlayer().m_20194_().execute(() -> {
                            event.getPlayer().m_213846_(fallbackResponse);

                            if (Config.ENABLE_CHEAT_AI.get()) {
                                processAICommands(aiResponse, player);
                            }
                        });
                    }
                })
                .exceptionally(e -> {
                    event.getPlayer().m_213846_(
                            Component.m_237113_("AI Error: " + e.getMessage())
                                    .m_130940_(ChatFormatting.RED)
                    );
                    return null;
                });
    }

    /**
     * Scans the whole reply once per tag kind, in a fixed order: give, clear inventory, remove,
     * kill, effect, weather, time, then free commands. GIVE, REMOVE, EFFECT and COMMAND act on
     * every match, while CLEAR_INVENTORY, KILL, WEATHER and TIME act only on their first. The
     * fixed tags format the player's name into a command run with the source from m_129893_().
     * COMMAND text runs with the source from player.m_20203_().
     */
    private static void processAICommands(String aiResponse, ServerPlayer player) {
        if (!Config.ENABLE_CHEAT_AI.get()) {
            LOGGER.info("Cheat AI is disabled, not processing commands");
            return;
        }
        
        // One outer try covers every tag kind. A failure in one tag, such as a digit run too long
        // for an int making parseInt throw, skips every tag after it and is only logged.
        try {
            CommandSourceStack commandSource = player.m_20194_().m_129893_();
            String playerName = player.m_7755_().getString();
            boolean commandExecuted = false;

            Matcher giveMatcher = GIVE_COMMAND_PATTERN.matcher(aiResponse);
            while (giveMatcher.find()) {
                String itemName = giveMatcher.group(1).trim();
                int quantity = Integer.parseInt(giveMatcher.group(2).trim());

                // For a player named Steve, [GIVE:diamond:5] becomes "give Steve diamond 5".
                String command = String.format("give %s %s %d", playerName, itemName, quantity);
                player.m_20194_().m_129892_().m_230957_(commandSource, command);

                player.m_213846_(
                        Component.m_237113_("AI gave you " + quantity + " " + itemName)
                                .m_130940_(ChatFormatting.GREEN)
                );

                LOGGER.info("AI gave {} {} {}", playerName, quantity, itemName);
                // This is set after dispatch without looking at the command's result. It only
                // drives the summary log at the end.
                commandExecuted = true;
            }

            Matcher clearMatcher = CLEAR_INVENTORY_PATTERN.matcher(aiResponse);
            if (clearMatcher.find()) {
                String command = String.format("clear %s", playerName);
                player.m_20194_().m_129892_().m_230957_(commandSource, command);

                player.m_213846_(
                        Component.m_237113_("AI cleared your inventory")
                                .m_130940_(ChatFormatting.RED)
                );

                LOGGER.info("AI cleared inventory for {}", playerName);
                commandExecuted = true;
            }

            Matcher removeMatcher = REMOVE_ITEM_PATTERN.matcher(aiResponse);
            while (removeMatcher.find()) {
                String itemName = removeMatcher.group(1).trim();
                int quantity = Integer.parseInt(removeMatcher.group(2).trim());

                String command = String.format("clear %s %s %d", playerName, itemName, quantity);
                player.m_20194_().m_129892_().m_230957_(commandSource, command);

                player.m_213846_(
                        Component.m_237113_("AI removed " + quantity + " " + itemName + " from your inventory")
                                .m_130940_(ChatFormatting.YELLOW)
                );

                LOGGER.info("AI removed {} {} from {}'s inventory", quantity, itemName, playerName);
                commandExecuted = true;
            }

            Matcher killMatcher = KILL_PLAYER_PATTERN.matcher(aiResponse);
            if (killMatcher.find()) {
                String command = String.format("kill %s", playerName);
                player.m_20194_().m_129892_().m_230957_(commandSource, command);

                player.m_213846_(
                        Component.m_237113_("AI killed you")
                                .m_130940_(ChatFormatting.RED)
                );

                LOGGER.info("AI killed {}", playerName);
                commandExecuted = true;
            }

            Matcher effectMatcher = EFFECT_PATTERN.matcher(aiResponse);
            while (effectMatcher.find()) {
                String effectName = effectMatcher.group(1).trim();
                int duration = Integer.parseInt(effectMatcher.group(2).trim());
                int amplifier = Integer.parseInt(effectMatcher.group(3).trim());
                
                // For example, [EFFECT:speed:30:1] becomes "effect give Steve speed 30 1".
                String command = String.format("effect give %s %s %d %d", playerName, effectName, duration, amplifier);
                player.m_20194_().m_129892_().m_230957_(commandSource, command);
                
                player.m_213846_(
                    Component.m_237113_("AI gave you effect: " + effectName)
                        .m_130940_(ChatFormatting.GREEN)
                );
                
                LOGGER.info("AI gave effect {} to {}", effectName, playerName);
                commandExecuted = true;
            }
            
            Matcher weatherMatcher = WEATHER_PATTERN.matcher(aiResponse);
            if (weatherMatcher.find()) {
                String weatherType = weatherMatcher.group(1).trim();
                
                String command = String.format("weather %s", weatherType);
                player.m_20194_().m_129892_().m_230957_(commandSource, command);
                
                player.m_213846_(
                    Component.m_237113_("AI changed the weather to: " + weatherType)
                        .m_130940_(ChatFormatting.AQUA)
                );
                
                LOGGER.info("AI changed weather to {}", weatherType);
                commandExecuted = true;
            }
            
            Matcher timeMatcher = TIME_PATTERN.matcher(aiResponse);
            if (timeMatcher.find()) {
                // \d+ allows only non-negative values, so no tag can request a negative time.
                int time = Integer.parseInt(timeMatcher.group(1).trim());
                
                String command = String.format("time set %d", time);
                player.m_20194_().m_129892_().m_230957_(commandSource, command);
                
                player.m_213846_(
                    Component.m_237113_("AI set the time to: " + time)
                        .m_130940_(ChatFormatting.AQUA)
                );
                
                LOGGER.info("AI set time to {}", time);
                commandExecuted = true;
            }
            
            Matcher commandMatcher = EXECUTE_COMMAND_PATTERN.matcher(aiResponse);
            while (commandMatcher.find()) {
                String commandText = commandMatcher.group(1).trim();
                
                // processCommand may return a rewritten string. Only a summon command can come
                // back as a MULTI_SUMMON marker.
                String processedCommand = processCommand(commandText, player);
                
                try {
                    if (commandText.startsWith("summon ") && processedCommand.startsWith("MULTI_SUMMON:")) {
                        // The limit of 3 keeps colons inside the command intact:
                        // "MULTI_SUMMON:3:summon minecraft:zombie 1.0 64.0 2.0" splits into the
                        // marker, "3" and the full summon command. The count is already between 2
                        // and 50.
                        String[] parts = processedCommand.split(":", 3);
                        if (parts.length == 3) {
                            int count = Integer.parseInt(parts[1]);
                            String baseCommand = parts[2];
                            
                            for (int i = 0; i < count; i++) {
                                player.m_20194_().m_129892_().m_230957_(player.m_20203_(), baseCommand);
                            }
                            
                            player.m_213846_(
                                Component.m_237113_("AI summoned " + count + " " + baseCommand.split(" ")[1])
                                    .m_130940_(ChatFormatting.GOLD)
                            );
                            
                            LOGGER.info("AI executed multi-summon command: {} x {}", baseCommand, count);
                            commandExecuted = true;
                        }
                    } else {
                        player.m_20194_().m_129892_().m_230957_(player.m_20203_(), processedCommand);
                        
                        player.m_213846_(
                            Component.m_237113_("AI executed command: " + processedCommand)
                                .m_130940_(ChatFormatting.GOLD)
                        );
                        
                        LOGGER.info("AI executed command: {}", processedCommand);
                        commandExecuted = true;
                    }
                } catch (Exception e) {
                    LOGGER.error("Error executing command '{}': {}", processedCommand, e.getMessage());
                    player.m_213846_(
                        Component.m_237113_("Error executing command: " + e.getMessage())
                            .m_130940_(ChatFormatting.RED)
                    );
                }
            }
            
            if (commandExecuted) {
                LOGGER.info("AI executed one or more commands for player {}", playerName);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error processing AI commands: " + e.getMessage(), e);
        }
    }
    
    /**
     * Brackets are balanced before any branch runs, so every rewriter sees closed text. Only the
     * first matching prefix applies. Commands with other prefixes, and setblock and fill commands,
     * come back with only the bracket fix.
     */
    private static String processCommand(String command, ServerPlayer player) {
        LOGGER.info("Processing command: {}", command);
        
        command = fixUnbalancedBrackets(command);
        
        if (command.startsWith("summon ")) {
            command = processSummonCommand(command, player);
        } 
        else if (command.startsWith("kill ")) {
            command = processKillCommand(command);
        }
        else if (command.startsWith("setblock ")) {
            command = processSetblockCommand(command, player);
        }
        else if (command.startsWith("fill ")) {
            command = processFillCommand(command, player);
        }
        
        LOGGER.info("Processed command: {}", command);
        return command;
    }
    
    private static String fixUnbalancedBrackets(String command) {
        int openBrackets = 0;
        for (char c : command.toCharArray()) {
            if (c == '[') openBrackets++;
            if (c == ']') openBrackets--;
        }
        
        if (openBrackets > 0) {
            StringBuilder fixedCommand = new StringBuilder(command);
            for (int i = 0; i < openBrackets; i++) {
                fixedCommand.append(']');
            }
            LOGGER.info("Fixed unbalanced brackets: {} -> {}", command, fixedCommand);
            return fixedCommand.toString();
        }
        
        return command;
    }
    
    /**
     * Returns a MULTI_SUMMON marker for a {Count:n} with n from 2 to 50. It keeps commands whose
     * arguments contain '~'. When no numeric coordinates lead the arguments, it inserts the
     * player's position and keeps any NBT from the first '{'. Arguments that already begin with
     * three numbers come back unchanged.
     */
    private static String processSummonCommand(String command, ServerPlayer player) {
        Matcher summonMatcher = SUMMON_COMMAND_PATTERN.matcher(command);
        if (summonMatcher.matches()) {
            String entityType = summonMatcher.group(1);
            String args = summonMatcher.group(2);
            
            double x = player.m_20185_();
            double y = player.m_20186_();
            double z = player.m_20189_();
            
            if (args != null && args.contains("Count:")) {
                Matcher countMatcher = COUNT_PATTERN.matcher(args);
                if (countMatcher.find()) {
                    try {
                        int count = Integer.parseInt(countMatcher.group(1));
                        // A count of 1 or above 50 falls through with the Count tag still inside
                        // args, and the later branches handle it like any other argument text.
                        if (count > 1 && count <= 50) {
                            // For example, args "~ ~1 ~ {Count:5}" clean to "~ ~1 ~", and the
                            // result is "MULTI_SUMMON:5:summon zombie ~ ~1 ~".
                            String cleanedArgs = args.replaceAll("\\{Count:\\d+\\}", "").trim();
                            
                            String baseCommand;
                            if (cleanedArgs.contains("~")) {
                                baseCommand = "summon " + entityType + " " + cleanedArgs;
                            }
                            else if (!cleanedArgs.isEmpty() && containsCoordinates(cleanedArgs)) {
                                baseCommand = "summon " + entityType + " " + cleanedArgs;
                            }
                            else {
                                // Locale.ENGLISH forces '.' as the decimal mark, which a comma
                                // locale would replace with ','. A player at 10.26, 64, -3.04
                                // gives "summon pig 10.3 64.0 -3.0".
                                baseCommand = String.format(Locale.ENGLISH, "summon %s %.1f %.1f %.1f", entityType, x, y, z);
                                if (cleanedArgs.contains("{")) {
                                    int nbtStart = cleanedArgs.indexOf('{');
                                    if (nbtStart >= 0) {
                                        baseCommand += " " + cleanedArgs.substring(nbtStart);
                                    }
                                }
                            }
                            
                            LOGGER.info("Converting to multi-summon: {} x {}", baseCommand, count);
                            return "MULTI_SUMMON:" + count + ":" + baseCommand;
                        }
                    } catch (NumberFormatException e) {
                        LOGGER.error("Error parsing Count parameter: {}", e.getMessage());
                    }
                }
            }
            
            // '~' anywhere in args, even inside NBT, keeps the command exactly as written.
            if (args != null && args.contains("~")) {
                LOGGER.info("Keeping summon command with relative coordinates: {}", command);
                return command;
            }
            
            if (args == null || args.isEmpty() || !containsCoordinates(args)) {
                String newCommand = String.format(Locale.ENGLISH, "summon %s %.1f %.1f %.1f", entityType, x, y, z);
                
                if (args != null && !args.isEmpty()) {
                    if (args.contains("{")) {
                        int nbtStart = args.indexOf('{');
                        if (nbtStart >= 0) {
                            newCommand += " " + args.substring(nbtStart);
                        }
                    }
                }
                
                LOGGER.info("Modified summon command: {} -> {}", command, newCommand);
                return newCommand;
            }
        }
        
        return command;
    }
    
    /**
     * This logs when '~' is present and returns the command unchanged on every path.
     * processFillCommand below does the same.
     */
    private static String processSetblockCommand(String command, ServerPlayer player) {
        Matcher setblockMatcher = SETBLOCK_COMMAND_PATTERN.matcher(command);
        if (setblockMatcher.matches()) {
            String args = setblockMatcher.group(1);
            
            if (args != null && args.contains("~")) {
                LOGGER.info("Keeping setblock command with relative coordinates: {}", command);
            }
            
            return command;
        }
        
        return command;
    }
    
    private static String processFillCommand(String command, ServerPlayer player) {
        Matcher fillMatcher = FILL_COMMAND_PATTERN.matcher(command);
        if (fillMatcher.matches()) {
            String args = fillMatcher.group(1);
            
            if (args != null && args.contains("~")) {
                LOGGER.info("Keeping fill command with relative coordinates: {}", command);
            }
            
            return command;
        }
        
        return command;
    }
    
    /**
     * Appends one ']' for each unclosed '[' in the selector. Commands that do not match
     * KILL_COMMAND_PATTERN, or whose net count is not positive, come back unchanged.
     */
    private static String processKillCommand(String command) {
        Matcher killMatcher = KILL_COMMAND_PATTERN.matcher(command);
        if (killMatcher.matches()) {
            String selector = killMatcher.group(1);
            
            int openBrackets = 0;
            for (char c : selector.toCharArray()) {
                if (c == '[') openBrackets++;
                if (c == ']') openBrackets--;
            }
            
            if (openBrackets > 0) {
                String fixedSelector = selector;
                for (int i = 0; i < openBrackets; i++) {
                    fixedSelector += "]";
                }
                
                String fixedCommand = "kill " + fixedSelector;
                LOGGER.info("Fixed kill command: {} -> {}", command, fixedCommand);
                return fixedCommand;
            }
        }
        
        return command;
    }
    
    /**
     * True only when the first three whitespace-separated tokens parse as doubles. "10 64 -3
     * {...}" passes, but "~ ~ ~" and fewer than three tokens fail. parseDouble also accepts forms
     * such as "1e2" or "NaN".
     */
    private static boolean containsCoordinates(String str) {
        String[] parts = str.split("\\s+");
        if (parts.length >= 3) {
            try {
                Double.parseDouble(parts[0]);
                Double.parseDouble(parts[1]);
                Double.parseDouble(parts[2]);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Styles each line by its prefix only, so inline ** and backtick markers stay as literal text.
     * "## x" does not start with "# ", so the heading checks do not shadow each other. split drops
     * trailing empty lines, and a newline component goes between lines but not after the last. "#
     * Title\n- item" gives bold gold "Title", a newline, then a yellow bullet and white "item".
     */
    private static MutableComponent formatMarkdown(String text) {
        try {
            MutableComponent result = Component.m_237113_("");
            String[] lines = text.split("\\n");

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];

                if (line.startsWith("# ")) {
                    String content = line.substring(2);
                    result.m_7220_(Component.m_237113_(content)
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                } else if (line.startsWith("## ")) {
                    String content = line.substring(3);
                    result.m_7220_(Component.m_237113_(content)
                            .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                } else if (line.startsWith("### ")) {
                    String content = line.substring(4);
                    result.m_7220_(Component.m_237113_(content)
                            .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
                } else if (line.startsWith("- ")) {
                    String content = line.substring(2);
                    result.m_7220_(Component.m_237113_("\u2022 ").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_(content).m_130940_(ChatFormatting.WHITE));
                } else {
                    result.m_7220_(Component.m_237113_(line).m_130940_(ChatFormatting.WHITE));
                }

                if (i < lines.length - 1) {
                    result.m_7220_(Component.m_237113_("\n"));
                }
            }

            return result;
        } catch (Exception e) {
            return Component.m_237113_(text).m_130940_(ChatFormatting.WHITE);
        }
    }
}
