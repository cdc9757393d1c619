/*
 * Integer constants whose values equal the numbers in their names.
 */
package org.calvanix.autodonotdisturb.search;

public class Steps {
    public static final int STEP_1 = 1;
    public static final int STEP_5 = 5;
    public static final int STEP_10 = 10;
    public static final int STEP_15 = 15;
    public static final int STEP_20 = 20;
}
