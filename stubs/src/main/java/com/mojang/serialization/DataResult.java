// Stand-in for DataFixerUpper's DataResult (DataFixerUpper is not served by any registry we reach).
package com.mojang.serialization;

import java.util.function.Supplier;

/**
 * A value, or the error that kept it from being made.
 */
public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        // The message is read at once here, while DataFixerUpper reads it only when needed.
        return new DataResult<>(null, message.get());
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return result;
    }
}
