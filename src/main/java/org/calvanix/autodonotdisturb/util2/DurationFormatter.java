/*
 * Formats a millisecond duration as zero-padded hours, minutes and seconds joined by colons,
 * showing only the parts the flags select.
 */
package org.calvanix.autodonotdisturb.util2;

public class DurationFormatter {

    public static String format(long millis, boolean showHours, boolean showMinutes, boolean showSeconds) {
        // Each unit is what remains after the larger units are removed, so 3,723,000 ms gives 1 h,
        // 2 min and 3 s, or "01:02:03". Leftover milliseconds are dropped.
        long hours = (long) Math.floor(millis / (3600d * 1000d));
        long minutes = (long) Math.floor((millis - (hours * 3600d * 1000d)) / (60d * 1000d));
        long seconds = (long) Math.floor((millis - (hours * 3600d * 1000d) -
                (minutes * 60d * 1000d)) / 1000d);

        String hoursS = "" + hours;
        // Pads to at least two digits; 100 or more hours keep all their digits.
        while(hoursS.length() < 2) {
            hoursS = "0" + hoursS;
        }

        String minutesS = "" + minutes;
        while(minutesS.length() < 2) {
            minutesS = "0" + minutesS;
        }

        String secondsS = "" + seconds;
        while(secondsS.length() < 2) {
            secondsS = "0" + secondsS;
        }

        StringBuilder builder = new StringBuilder();

        // Hidden units are not folded into shown ones, so without hours, 1 h 2 min 3 s prints as
        // "02:03".
        if(showHours) {
            builder.append(hoursS);
        }
        if(showMinutes) {
            if(builder.length() > 0) {
                builder.append(":");
            }
            builder.append(minutesS);
        }
        if(showSeconds) {
            if(builder.length() > 0) {
                builder.append(":");
            }
            builder.append(secondsS);
        }

        return builder.toString();
    }

}
