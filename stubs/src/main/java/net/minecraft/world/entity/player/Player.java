// Stand-in for Minecraft's Player (net.minecraft.world.entity.player), written from the mod's callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    static final EntityType<Player> PLAYER_TYPE = EntityType.Builder.<Player>createNothing(MobCategory.MISC)
            .sized(0.6f, 1.8f).noSave()
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("player")));

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    /** Every chat line sent to this player, oldest first. */
    public final List<Component> systemMessages = new ArrayList<>();
    /** Every action-bar line sent to this player, oldest first. */
    public final List<Component> overlayMessages = new ArrayList<>();

    public Player(Level level, GameProfile gameProfile) {
        super(PLAYER_TYPE, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    /**
     * Minecraft's base Player opens nothing and returns empty; this stub opens the menu itself, as
     * Minecraft's server-side player does, with ids running 1 to 100 and then back to 1.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        this.containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /**
     * Closing leaves containerMenu null here, while Minecraft's player falls back to its own
     * inventory menu, so its containerMenu is never null.
     */
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        this.containerMenu = null;
    }

    @Override
    public void sendSystemMessage(Component message) { systemMessages.add(message); }

    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }

    /** Text of the last chat line sent to this player, or null. */
    public String lastSystemMessage() {
        return systemMessages.isEmpty() ? null : systemMessages.get(systemMessages.size() - 1).getString();
    }
}
