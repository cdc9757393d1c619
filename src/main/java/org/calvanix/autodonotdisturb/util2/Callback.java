/*
 * Single-method consumer used to pass a result or a failure signal back to the caller.
 */
package org.calvanix.autodonotdisturb.util2;

public interface Callback<T> {
    void accept(T in);
}
