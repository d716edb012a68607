package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * A live stream's status as its server's 7.html page gives it. empty() stands for "no status"
 * and is compared by identity.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    private int currentListeners;
    private int status;
    private int peakListeners;
    private int maxListeners;
    private int uniqueListeners;
    private int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the page: inside <body>…</body>, comma-separated, current listeners, status (0 is
     * offline), peak listeners, max listeners, unique listeners, bitrate and song title. The song
     * title is the rest of the line, so it may hold commas. Returns null when the page has no body
     * or a number is missing or malformed.
     */
    static StreamMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start == -1 || end == -1) {
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length == 7) {
            metadata.songTitle = fields[6].trim();
        }
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
