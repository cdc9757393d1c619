/*
 * Notification look read from Preferences; COLORED enables colorizing on API 26+.
 */
package org.calvanix.autodonotdisturb.notification;

public enum NotificationStyle {
    PLAIN, COLORED
}
