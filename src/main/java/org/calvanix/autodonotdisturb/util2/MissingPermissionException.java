/*
 * Unchecked exception reporting a permission the app lacks; the permission name appears in the
 * message when one is given.
 */
package org.calvanix.autodonotdisturb.util2;

public class MissingPermissionException extends RuntimeException {

    public MissingPermissionException(String permission) {
        super("App has not been granted the necessary permission: " + permission);
    }

    public MissingPermissionException() {
        super("App has not been granted necessary perms!");
    }

}
