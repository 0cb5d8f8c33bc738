// Stand-in for Minecraft's ItemStack (Minecraft is not served by any registry we reach).
package net.minecraft.world.item;

import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/**
 * An item, a count and an optional custom name.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /**
     * Saves a stack as {id, count, components: {"minecraft:custom_name"}} and reads it back; an
     * empty stack or an unknown item id is an error.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops) {
            if (stack.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            CompoundBinaryTag.Builder tag = CompoundBinaryTag.builder()
                    .putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString())
                    .putInt("count", stack.count);
            if (stack.customName != null) {
                tag.put("components", CompoundBinaryTag.builder()
                        .putString("minecraft:custom_name", stack.customName.getString()).build());
            }
            return DataResult.success((T) new CompoundTag(tag.build()));
        }

        @Override
        public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a compound tag: " + input);
            String id = tag.getStringOr("id", "");
            Identifier key = Identifier.tryParse(id);
            Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
            if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item: " + id);
            // Any count is taken as given, zero or negative included, unlike Minecraft's codec,
            // which rejects counts outside 1 to 99.
            ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
            String name = tag.getCompoundOrEmpty("components").getStringOr("minecraft:custom_name", "");
            if (!name.isEmpty()) stack.customName = Component.literal(name);
            return DataResult.success(stack);
        }
    };

    private final Item item;
    private int count;
    private Component customName;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem()
                && Objects.equals(first.customName == null ? null : first.customName.getString(),
                        second.customName == null ? null : second.customName.getString());
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaxStackSize() {
        // Reads only the item's default, unlike Minecraft, which reads the stack's max stack size
        // component.
        return item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.customName = customName;
        return copy;
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    /**
     * The custom name, else the item's English name made from its id, as "Oak Log".
     */
    public Component getHoverName() {
        if (customName != null) return customName;
        StringBuilder name = new StringBuilder();
        for (String word : BuiltInRegistries.ITEM.getKey(getItem()).getPath().split("_")) {
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    /**
     * Sets a data component and returns the one it replaces; the custom name is the only one.
     */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        // The type argument is ignored, so any component value is stored and cast as the custom
        // name, unlike Minecraft, which keeps each component type apart.
        T previous = (T) customName;
        customName = (Component) value;
        return previous;
    }

    @Override
    public String toString() {
        return getCount() + "x " + getHoverName().getString();
    }
}
