// Stand-in for Google Play services' Task: a task that is already complete when it is handed out.
package com.google.android.gms.tasks;

/** Sonucu ya da hatası belli bir iş. */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception){ this.result = result; this.exception = exception; }

    public boolean isSuccessful(){ return exception == null; }
    public T getResult(){ return result; }
    public Exception getException(){ return exception; }

    /** İş bitmiş olduğundan dinleyici hemen çağrılır. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> l){ l.onComplete(this); return this; }
}
