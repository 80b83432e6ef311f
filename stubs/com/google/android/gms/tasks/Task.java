/*
 * Stand-in for Google Play services' Task: here always complete, with a result or an ApiException.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.api.ApiException;

public class Task<T> {
    private final T result;
    private final ApiException exception;

    public Task(T result, ApiException exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (null != exception) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
