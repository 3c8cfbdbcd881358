// Stand-in for the game itself: a single-player game (client and integrated server in one process)
// that the stand-in loader enters once the mod's mixins are set up. It runs the mod's entrypoints,
// registers its commands, builds a flat world with one survival player at 0 0 0 and then plays one
// action a line from standard input (see README). The world folder and the seed are its arguments.
package standin.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.PlayerConnection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.loader.Launcher;

public final class SinglePlayerHost implements PlayerConnection {
    /** Milliseconds a game tick lasts; the game's 50 unless the standin.tickMillis setting says otherwise (0: no waiting). */
    private static final long TICK_MILLIS = Long.getLong("standin.tickMillis", 50L);

    private final PrintStream out;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final Minecraft minecraft;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private SinglePlayerHost(PrintStream out, Path worldFolder, long seed) {
        this.out = out;
        // The game's bootstrap: blocks, items and entity types are registered before any mod runs.
        for (Class<?> registering : List.of(Blocks.class, Items.class, EntityType.class)) {
            try {
                Class.forName(registering.getName(), true, registering.getClassLoader());
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
        }
        // Only the mod's own en_us texts are loaded here; the game loads its own language files
        // and those of every resource pack for the chosen language.
        loadLanguage();
        for (Object entrypoint : Launcher.entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : Launcher.entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        RegistryAccess registryAccess = new RegistryAccess()
                .with(Registries.ITEM, BuiltInRegistries.ITEM)
                .with(Registries.BLOCK, BuiltInRegistries.BLOCK)
                .with(Registries.ENCHANTMENT, Enchantments.createRegistry());
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, Commands.CommandSelection.INTEGRATED);
        this.level = new ServerLevel(seed, worldFolder, registryAccess);
        this.player = new ServerPlayer(level, this);
        // The player is always placed at 0 0 0 with yaw and pitch 0, where the game would place a
        // new player at the world's spawn point.
        player.snapTo(0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
        level.addFreshEntity(player);
        this.minecraft = new Minecraft(new MultiPlayerGameMode(player), player);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Path worldFolder = Path.of(args.length > 0 ? args[0] : "world");
        long seed = args.length > 1 ? Long.parseLong(args[1]) : 12345L;
        SinglePlayerHost host = new SinglePlayerHost(out, worldFolder, seed);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (!line.isBlank()) {
                host.act(line.trim());
            }
        }
        host.level.getDataStorage().save();
        out.println("[host] saved the world to " + worldFolder);
        System.exit(0);
    }

    /** The mod's en_us texts, from the assets of the mod named in fabric.mod.json. */
    private static void loadLanguage() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream modJson = loader.getResourceAsStream("fabric.mod.json")) {
            String modId = new Gson().fromJson(new String(modJson.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class).get("id").getAsString();
            try (InputStream lang = loader.getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
                if (lang != null) {
                    Map<String, String> texts = new Gson().fromJson(new String(lang.readAllBytes(), StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
                    Language.load(texts);
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read the mod's resources", error);
        }
    }

    private void act(String line) {
        out.println("> " + line);
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
                return;
            }
            switch (words[0]) {
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                // Replaces the main-hand stack outright, unlike the game's give command, which
                // adds to the inventory and drops what does not fit.
                case "give" -> player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
                case "use" -> use(words);
                case "tab" -> tab(words[1]);
                case "slot" -> click(Integer.parseInt(words[1]), null);
                case "put" -> click(Integer.parseInt(words[1]), new ItemStack(item(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
                case "press" -> press(line.substring("press".length()).trim());
                case "screen" -> drawScreen(words[1]);
                case "close" -> close();
                case "entities" -> level.getAllEntities().stream().filter(entity -> !entity.isRemoved()).forEach(entity -> out.println(describe(entity)));
                case "blocks" -> level.placedBlocks().forEach((pos, state) -> out.println("[block] " + state + " at " + pos));
                case "player" -> describePlayer();
                case "tp" -> {
                    // Only the yaw can be set and the pitch is kept, while the game's teleport
                    // command takes both.
                    player.snapTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), words.length > 4 ? Float.parseFloat(words[4]) : player.getYRot(), player.getXRot());
                    player.setDeltaMovement(Vec3.ZERO);
                }
                case "gamemode" -> {
                    // Any word other than creative gives survival; the game's gamemode command
                    // also accepts adventure and spectator and rejects other words.
                    player.setCreative(words[1].equals("creative"));
                    systemMessage(Component.literal("Set own game mode to " + (player.isCreative() ? "Creative" : "Survival") + " Mode"));
                }
                case "summon" -> summon(words);
                case "kill" -> kill(Integer.parseInt(words[1]));
                default -> out.println("[host] unknown action: " + words[0]);
            }
        } catch (RuntimeException error) {
            out.println("[host] " + line + " failed: " + error);
            error.printStackTrace();
        }
    }

    private void command(String command) {
        try {
            dispatcher.execute(command, new CommandSourceStack(player, level, player.position()));
        } catch (CommandSyntaxException error) {
            systemMessage(Component.literal(error.getMessage()));
        } catch (RuntimeException error) {
            systemMessage(Component.literal("An unexpected error occurred trying to execute that command: " + error));
            error.printStackTrace();
        }
    }

    /**
     * Time passes only when a tick line asks for it, and each tick still waits out TICK_MILLIS;
     * the game's server ticks on its own, 20 times a second.
     */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            long start = System.currentTimeMillis();
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
            long left = TICK_MILLIS - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private Item item(String name) {
        Identifier id = Identifier.tryParse(name);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + name);
        }
        return item;
    }

    /** "use" uses the main-hand item in the air; "use on x y z" uses it on the top face of that block first. */
    private void use(String[] words) {
        ItemStack stack = player.getMainHandItem();
        InteractionResult result = InteractionResult.PASS;
        if (words.length > 4 && words[1].equals("on")) {
            BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            // The hit is always the centre of the block's top face, whichever way the player
            // looks; in the game it is where the player's view ray meets the block.
            BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D), Direction.UP, pos, false);
            result = stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        if (result == InteractionResult.PASS) {
            result = stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
        }
        out.println("[use] " + stack.getItem() + ": " + result);
    }

    private void tab(String id) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.tryParse(id));
        if (tab == null) {
            throw new IllegalArgumentException("Unknown creative tab " + id);
        }
        List<ItemStack> shown = tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        out.println("[tab] " + tab.getDisplayName().getString() + " (icon " + tab.getIconItem().getItem() + "): " + shown.size() + " items");
        for (ItemStack stack : shown) {
            out.println("[tab] " + stack.getItem() + " \"" + stack.getHoverName().getString() + "\"");
        }
    }

    /** A left click on a slot of the open menu, with the given stack on the cursor first (put) or none (slot). */
    private void click(int slot, ItemStack carried) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) {
            throw new IllegalStateException("No menu is open");
        }
        if (carried != null) {
            menu.setCarried(carried);
        }
        menu.clicked(slot, 0, ContainerInput.PICKUP, player);
        // A stack left on the cursor goes straight into the inventory after each click, whereas
        // the game keeps it on the cursor until another click or until the menu closes.
        if (!menu.getCarried().isEmpty()) {
            player.getInventory().add(menu.getCarried());
            menu.setCarried(ItemStack.EMPTY);
        }
        menu.broadcastChanges();
    }

    /** A click at the centre of the visible button with that label reaches the first visible button there, as in the game. */
    private void press(String label) {
        if (minecraft.screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        Button labelled = minecraft.screen.buttons().stream().filter(button -> button.visible && button.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No visible button labelled " + label));
        int x = labelled.x + labelled.width / 2;
        int y = labelled.y + labelled.height / 2;
        for (Button button : minecraft.screen.buttons()) {
            if (button.visible && x >= button.x && x < button.x + button.width && y >= button.y && y < button.y + button.height) {
                button.onPress();
                return;
            }
        }
    }

    private void drawScreen(String file) {
        if (minecraft.screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.screen.width, minecraft.screen.height, 2);
        graphics.fill(0, 0, minecraft.screen.width, minecraft.screen.height, 0xFF202020);
        minecraft.screen.extractContents(graphics, -1, -1, 0.0F);
        try {
            ImageIO.write(graphics.image(), "png", Path.of(file).toFile());
        } catch (IOException error) {
            throw new IllegalStateException("Cannot write " + file, error);
        }
        out.println("[screen] drew " + minecraft.screen.getTitle().getString() + " to " + file);
    }

    private void close() {
        if (minecraft.screen != null) {
            minecraft.screen.onClose();
        } else {
            player.closeContainer();
        }
    }

    private void summon(String[] words) {
        // Only zombies can be summoned here, while the game's summon command takes any summonable
        // entity type.
        if (!words[1].equals("zombie")) {
            throw new IllegalArgumentException("Only zombies can be summoned");
        }
        Entity zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0.0F, 0.0F);
        level.addFreshEntity(zombie);
        systemMessage(Component.literal("Summoned new Zombie"));
    }

    /**
     * Entities are picked by their numeric id, while the game's kill command takes a target
     * selector or a name.
     */
    private void kill(int id) {
        for (Entity entity : level.getAllEntities()) {
            if (entity.getId() == id && !entity.isRemoved()) {
                Component name = entity.getName();
                if (entity instanceof LivingEntity living) {
                    living.setHealth(0.0F);
                    living.die(level.damageSources().generic());
                } else {
                    entity.discard();
                }
                systemMessage(Component.literal("Killed " + name.getString()));
                return;
            }
        }
        throw new IllegalArgumentException("No entity with id " + id);
    }

    private String describe(Entity entity) {
        StringBuilder text = new StringBuilder("[entity] #" + entity.getId() + " " + entity.getType().getId());
        if (entity.getCustomName() != null) {
            text.append(" name=\"").append(entity.getCustomName().getString()).append("\" ").append(entity.isCustomNameVisible() ? "shown" : "hidden");
        }
        text.append(" tags=").append(entity.entityTags()).append(" pos=").append(entity.position());
        if (entity instanceof LivingEntity living) {
            text.append(String.format(java.util.Locale.ROOT, " health=%.1f/%.1f", living.getHealth(), living.getMaxHealth()));
            for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
                text.append(' ').append(slot.name().toLowerCase(java.util.Locale.ROOT)).append('=').append(living.getItemBySlot(slot));
            }
            ResolvableProfile profile = living.get(DataComponents.PROFILE);
            text.append(" skin=").append(profile == null ? "default" : profile.name());
        }
        if (entity instanceof ItemEntity item) {
            text.append(" item=").append(item.getItem());
        }
        return text.toString();
    }

    private void describePlayer() {
        out.println(describe(player) + (player.isCreative() ? " creative" : " survival") + (player.isAlive() ? "" : " dead"));
        StringJoiner inventory = new StringJoiner(", ");
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (!player.getInventory().getItem(i).isEmpty()) {
                inventory.add(i + ": " + player.getInventory().getItem(i));
            }
        }
        out.println("[player] inventory: " + inventory);
        out.println("[player] open menu: " + (player.containerMenu == null ? "none" : BuiltInRegistries.MENU.getKey(player.containerMenu.getType()))
                + ", screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getTitle().getString()));
        if (minecraft.screen instanceof AbstractContainerScreen<?> screen) {
            StringJoiner shown = new StringJoiner(", ");
            for (int i = 0; i < screen.getMenu().slots.size(); i++) {
                ItemStack stack = screen.getMenu().slots.get(i).getItem();
                if (!stack.isEmpty()) {
                    shown.add(i + ": " + stack + " \"" + stack.getHoverName().getString() + "\"");
                }
            }
            out.println("[player] screen slots: " + shown);
        }
    }

    @Override
    public void systemMessage(Component message) {
        out.println("[chat] " + message.getString());
    }

    @Override
    public void openScreen(int containerId, MenuType<?> type, Component title, FriendlyByteBuf openingData) {
        if (MenuScreens.create(type, minecraft, containerId, title, openingData)) {
            out.println("[screen] opened " + title.getString());
        } else {
            out.println("[screen] no screen is registered for " + BuiltInRegistries.MENU.getKey(type));
        }
    }

    @Override
    public void closeScreen() {
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
            out.println("[screen] closed");
        }
    }

    private AbstractContainerMenu clientMenu(AbstractContainerMenu serverMenu) {
        return minecraft.screen instanceof AbstractContainerScreen<?> screen && screen.getMenu().containerId == serverMenu.containerId ? screen.getMenu() : null;
    }

    @Override
    public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
        AbstractContainerMenu client = clientMenu(menu);
        if (client != null && slot < client.slots.size()) {
            client.setItem(slot, stack);
        }
    }

    @Override
    public void sendDataChange(AbstractContainerMenu menu, int index, int value) {
        AbstractContainerMenu client = clientMenu(menu);
        if (client != null) {
            client.setData(index, value);
        }
    }
}
