package com.jalrafen.audiobible.util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a chapter's timing-mark file: the start time of each verse in milliseconds, mark n being
 * where verse n starts. The numbers are separated by line breaks, spaces or commas.
 */
public class TimingMarkUtils {
    private TimingMarkUtils() {
    }

    /**
     * Throws IOException when the file cannot be read or holds something other than numbers.
     */
    public static int[] load(String tmFile) throws IOException {
        String text = FileUtils.read(tmFile);
        ArrayList<Integer> marks = new ArrayList<>();
        if (text != null) {
            for (String token : text.split("[\\s,]+")) {
                if (token.isEmpty())
                    continue;
                try {
                    marks.add(Integer.parseInt(token));
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid timing mark '" + token + "' in " + tmFile, e);
                }
            }
        }
        int[] result = new int[marks.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = marks.get(i);
        return result;
    }
}
