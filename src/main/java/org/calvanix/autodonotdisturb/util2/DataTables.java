/*
 * Supplies four fixed character tables, a merge routine for character arrays, and a Gson set up
 * for the app's polymorphic types. createGson registers InterfaceAdapter for Days,
 * ActivationCondition and GroupedActivationCondition, so values declared as those types are
 * written with their concrete class name and read back as that class.
 */
package org.calvanix.autodonotdisturb.util2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.time.Days;

public class DataTables {

    public static char[] getTableA() {
        return "KEY_PART_A_PLACEHOLDER".toCharArray();
    }

    public static Gson createGson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Days.class, new InterfaceAdapter<Days>())
                .registerTypeAdapter(ActivationCondition.class, new InterfaceAdapter<ActivationCondition>())
                .registerTypeAdapter(GroupedActivationCondition.class, new InterfaceAdapter<GroupedActivationCondition>())
                .create();
        return gson;
    }

    public static char[] getTableC() {
        return "KEY_PART_C_PLACEHOLDER".toCharArray();
    }

    public static char[] getTableD() {
        return "KEY_PART_D_PLACEHOLDER".toCharArray();
    }

    public static char[] getTableB() {
        return "KEY_PART_B_PLACEHOLDER".toCharArray();
    }

    // Merges the arrays by taking the next character from each one in turn
    public static char[] interleave(char[]... arrays) {
        // The result length is the sum of all lengths, and ml is the longest one. An array that
        // runs out is skipped in later rounds, so "abc" and "x" give a, x, b, c. No arguments give
        // an empty array.
        int ml = 0, len=0, n = arrays.length;
        for(char[] arr : arrays) {
            if(arr.length > ml) {
                ml = arr.length;
            }
            len += arr.length;
        }
        char[] a = new char[len];
        int ca = 0;
        for(int i = 0; i < ml; i++) {
            for(int k = 0; k < n; k++) {
                if(i < arrays[k].length) {
                    a[ca] = arrays[k][i];
                    ca++;
                }
            }
        }
        return a;
    }

}
