// Stand-in for Minecraft's EntityType (Minecraft is not served by any registry we reach); its id is its key in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

public final class EntityType<T> {
}
