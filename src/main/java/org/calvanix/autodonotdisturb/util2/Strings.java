/*
 * Capitalizes the first character of each word in a string. A word starts at the beginning of the
 * string or right after a delimiter, and isDelimiter decides what counts as one. capitalize passes
 * null delimiters, which makes any whitespace separate words.
 */
package org.calvanix.autodonotdisturb.util2;

/**
 * Handy string utilities
 */
public class Strings {

    /**
     * Turns 'hello world' to 'Hello World'
     * @param input input string
     * @return input string with words capitalized
     */
    public static String capitalize(String input) {
        return capitalizeWords(input, null);
    }

    public static String capitalizeWords(String str, char[] delimiters) {
        // -1 keeps a null array, meaning whitespace, apart from an empty array, which returns the
        // input unchanged because no character could ever end a word.
        int delimLen = delimiters == null ? -1 : delimiters.length;
        if (str == null || str.length() == 0 || delimLen == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuffer buffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);

            if (isDelimiter(ch, delimiters)) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                // With delimiters {'-'}, "a-b c" becomes "A-B c", since the space is not a
                // delimiter.
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }
}
