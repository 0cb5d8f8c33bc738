// Stand-in for DataFixerUpper's DynamicOps (DataFixerUpper is not served by any registry we reach).
package com.mojang.serialization;

/**
 * Names the data form a codec writes to and reads from; here that form is only NBT.
 */
public interface DynamicOps<T> {
}
