// Stand-in for DataFixerUpper's Codec (DataFixerUpper is not served by any registry we reach).
package com.mojang.serialization;

/**
 * Turns a value into its saved form and back, under the given ops.
 */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops);

    <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops);
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input);
    }
}
