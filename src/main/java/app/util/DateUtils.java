package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * @param time "yyyy-MM-dd HH:mm:ss"
     */
    public static long parseDateTime(String time){

        long start = 0;
        // The string is parsed in the default time zone. On failure 0 is returned, which is also
        // the epoch.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date os = format.parse(time);
            start = os.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return start;
    }

    /**
     * @param date "ddMMyy" and time "HHmmss" (fractions ignored), both UTC as in NMEA RMC.
     * @return epoch milliseconds, or 0 on a parse failure
     */
    public static long parseUtcDateTime(String date, String time){
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date + time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String parseDate(String date){

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
        // Input is read as midnight UTC and printed in UTC, so the printed day is the input day
        // in every zone. Returns null on a parse failure.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = sdf.parse(date);
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
            form.setTimeZone(TimeZone.getTimeZone("UTC"));
            String text = form.format(d);
            return text;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String parseTime(String date){

        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        // Input is read as UTC and printed in the default zone, so "120000" prints as 13:00:00 at
        // UTC+1. Returns null on a parse failure.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = sdf.parse(date);
            SimpleDateFormat form = new SimpleDateFormat("HH:mm:ss");
            form.setTimeZone(TimeZone.getDefault());
            String text = form.format(d);
            return text;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
