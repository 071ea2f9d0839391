// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks), not
// the real library.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<T> {
    void onComplete(@NonNull Task<T> task);
}
