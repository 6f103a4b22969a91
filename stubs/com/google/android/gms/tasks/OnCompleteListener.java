// Stand-in for Google Play services' OnCompleteListener.
package com.google.android.gms.tasks;

/** Bir iş bitince çağrılır. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
