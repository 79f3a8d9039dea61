package com.talvelio.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * In-app tracking: a bounded history of the app's events (screen, action, label; and PCLog lines
 * while PCLog in-app tracking is on). It is saved to a track file while the app runs and loaded
 * back into the crash report description on the next start.
 * The history list is also the lock for all history work, so callers may hold it (synchronized).
 */
public class PCAppTracker {
    private static final int MAX_HISTORY_SIZE = 500;
    private static final String FIELD_SEPARATOR = " | ";
    private static final String LOG_LEVELS = "??VDIWEA";

    private static final List<String> mHistory = new ArrayList<>();
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat(Constants.DATE_STRING_FORMAT_PATTERN, Locale.US);

    public static void track(Context screen, String action, String label) {
        track(screen != null ? screen.getClass().getSimpleName() : "null", action, label);
    }

    public static void track(String screen, String action, String label) {
        synchronized (mHistory) {
            add(mDateFormat.format(new Date()) + FIELD_SEPARATOR + screen + FIELD_SEPARATOR + action + FIELD_SEPARATOR + label);
        }
    }

    /** A PCLog line, added while PCLog in-app tracking is enabled */
    static void trackLog(int level, String tag, String msg) {
        synchronized (mHistory) {
            add(mDateFormat.format(new Date()) + FIELD_SEPARATOR + LOG_LEVELS.charAt(level) + "/" + tag + FIELD_SEPARATOR + msg);
        }
    }

    /** @return the history itself; it is the lock of all history work */
    public static List<String> getHistory() {
        return mHistory;
    }

    public static String getHistoryAsString() {
        synchronized (mHistory) {
            StringBuilder sb = new StringBuilder();
            for (String entry : mHistory)
                sb.append(entry).append('\n');
            return sb.toString();
        }
    }

    /**
     * Writes the history to the track file, one entry a line.
     * @param append true to add to the file, false to replace it.
     */
    public static void saveHistoryFile(String path, boolean append) throws IOException {
        synchronized (mHistory) {
            BufferedWriter writer = new BufferedWriter(new FileWriter(path, append));
            try {
                for (String entry : mHistory) {
                    writer.write(entry);
                    writer.newLine();
                }
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Reads the track file lines into the history. A missing or unreadable file adds nothing.
     * @param append true to add after the current history, false to replace it.
     */
    public static void loadHistoryFile(String path, boolean append) {
        synchronized (mHistory) {
            if (!append)
                mHistory.clear();
            try {
                // The file's last lines are kept; the entries already tracked (a report header) stay
                LinkedList<String> lines = new LinkedList<>();
                BufferedReader reader = new BufferedReader(new FileReader(path));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                        if (lines.size() > MAX_HISTORY_SIZE)
                            lines.removeFirst();
                    }
                } finally {
                    reader.close();
                }
                mHistory.addAll(lines);
            } catch (IOException e) {
                add(String.format("Track file '%s' not loaded: %s", path, e.getMessage()));
            }
        }
    }

    /** Caller holds mHistory. The oldest entries go when the history is over its size. */
    private static void add(String entry) {
        mHistory.add(entry);
        while (mHistory.size() > MAX_HISTORY_SIZE)
            mHistory.remove(0);
    }
}
