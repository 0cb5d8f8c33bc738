// Stand-in for Minecraft's BuiltInRegistries (Minecraft is not served by any registry we reach).
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * The vanilla items and entity types the stand-in knows, far fewer than the game has.
 */
public final class BuiltInRegistries {
    /**
     * Unlike the game's item registry, which falls back to air for an id it does not know, this
     * one gives null, and Main checks for that null.
     */
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>();
    /**
     * Unlike the game's entity type registry, which falls back to pig for an unknown id, this one
     * gives null for it.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();

    private static final List<String> UNSTACKABLE = List.of("elytra", "trident", "totem_of_undying", "saddle");
    private static final List<String> STACKS_OF_16 = List.of("ender_pearl", "honey_bottle");

    static {
        for (String id : ("air stone dirt grass_block cobblestone oak_planks sand gravel glass oak_log spruce_log cherry_log"
                + " mangrove_log bamboo coal iron_ingot copper_ingot gold_ingot redstone lapis_lazuli quartz amethyst_shard"
                + " obsidian glowstone sea_lantern diamond emerald netherite_scrap netherite_ingot ancient_debris ender_pearl"
                + " blaze_rod ghast_tear ender_eye leather string gunpowder bone slime_ball phantom_membrane prismarine_shard"
                + " nautilus_shell shulker_shell turtle_scute paper book arrow firework_rocket cooked_beef golden_carrot"
                + " honey_bottle experience_bottle name_tag saddle anvil totem_of_undying elytra trident enchanted_golden_apple"
                + " nether_star wither_skeleton_skull heart_of_the_sea beacon dragon_egg netherite_block").split(" ")) {
            ITEM.register(Identifier.withDefaultNamespace(id),
                    new Item(UNSTACKABLE.contains(id) ? 1 : STACKS_OF_16.contains(id) ? 16 : 64));
        }
        for (String id : ("player armor_stand ender_dragon wither wither_skeleton warden elder_guardian ravager evoker blaze"
                + " enderman guardian creeper skeleton zombie spider drowned witch cow pig sheep chicken").split(" ")) {
            ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>());
        }
    }

    private BuiltInRegistries() {}
}
