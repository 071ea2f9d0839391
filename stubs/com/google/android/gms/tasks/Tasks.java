// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services Tasks), not the real
// library: makes the completed tasks the other stand-ins return.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    /** A task that has already succeeded with {@code result}. */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public T getResult() {
                return result;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
                listener.onComplete(this);
                return this;
            }
        };
    }
}
