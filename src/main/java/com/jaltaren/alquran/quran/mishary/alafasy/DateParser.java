package com.jaltaren.alquran.quran.mishary.alafasy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of tracks and their metadata: RFC 822 (feeds), ISO date and time, ISO date, or a
 * bare year. Null when none fits.
 */
public class DateParser {
    private static final String[] FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy"
    };

    public static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
