/*
 * Function taking any number of inputs of one type and returning one result.
 */
package org.calvanix.autodonotdisturb.util2;

public interface VarargsFunction<T, Y> {
    T apply(Y... in);
}
