/*
 * Raw Callback that ignores every value, for callers that need no response.
 */
package org.calvanix.autodonotdisturb.util2;

public class NoOpCallback implements Callback {
    @Override
    public void accept(Object in) {

    }
}
