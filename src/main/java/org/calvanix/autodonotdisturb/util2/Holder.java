/*
 * Mutable box whose public value can be read and replaced after construction.
 */
package org.calvanix.autodonotdisturb.util2;

public class Holder<T> {

    public T value;

    public Holder(T value) {
        this.value = value;
    }

}
