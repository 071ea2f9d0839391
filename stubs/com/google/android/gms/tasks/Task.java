// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks), not the real
// library: every task here is already complete (see Tasks), so listeners run at once.
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    public abstract T getResult();

    public abstract Exception getException();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
