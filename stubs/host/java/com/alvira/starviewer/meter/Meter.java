/*
 * Stand-in for the meter, a device that is not rebuilt here. It answers the app's commands from a
 * meter script and streams the script's readings while a continuous send runs. Script lines:
 * COMMAND=REPLY (exact command first, then its first word; several lines for one command are
 * answered in turn, the last one repeating; a command with no line gets "?"), READING=... (streamed
 * in turn, cycling, while CS runs with any argument but a lone 0 or 1), PID=, NAME= and
 * TYPE=classic|le. Blank lines and lines starting with # are skipped.
 */
package com.alvira.starviewer.meter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Meter {
    static final long READING_PERIOD_MS = 100;

    private final Map<String, List<String>> mReplies = new HashMap<>();
    private final Map<String, Integer> mAnswered = new HashMap<>();
    private final List<String> mReadings = new ArrayList<>();
    private final List<String> mCommands = new ArrayList<>();
    private int mProductId = 0x502;
    private String mName = "Meter";
    private boolean mLowEnergy;
    private boolean mStreaming;
    private int mNextReading;
    private long mLastReadingTime;

    public static Meter load(Path script) throws IOException {
        return parse(new String(Files.readAllBytes(script), StandardCharsets.UTF_8));
    }

    public static Meter parse(String script) {
        Meter meter = new Meter();
        for (String line : script.split("\\r?\\n")) {
            int equals = line.indexOf('=');
            if (line.trim().isEmpty() || line.startsWith("#") || equals < 0)
                continue;
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1);
            switch (key) {
                case "READING": meter.mReadings.add(value); break;
                case "PID": meter.mProductId = Integer.decode(value.trim()); break;
                case "NAME": meter.mName = value.trim(); break;
                case "TYPE": meter.mLowEnergy = value.trim().equalsIgnoreCase("le"); break;
                default: meter.mReplies.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return meter;
    }

    public int productId() {
        return mProductId;
    }

    public String name() {
        return mName;
    }

    public boolean isLowEnergy() {
        return mLowEnergy;
    }

    /**
     * Every command received so far, without its framing.
     */
    public synchronized List<String> commands() {
        return new ArrayList<>(mCommands);
    }

    /**
     * Answers one framed command ("$CMD\r\n"), without a line end.
     */
    public synchronized String answer(String framed) {
        String command = framed.trim();
        if (command.startsWith("$"))
            command = command.substring(1).trim();
        mCommands.add(command);
        String word = command.split("\\s+")[0];
        if (word.equals("CS")) {
            String argument = command.substring(2).trim();
            mStreaming = !(argument.equals("0") || argument.equals("1"));
            mLastReadingTime = 0;
        }
        String key = mReplies.containsKey(command) ? command : word;
        List<String> replies = mReplies.get(key);
        if (replies == null)
            return "?";
        int turn = mAnswered.getOrDefault(key, 0);
        mAnswered.put(key, turn + 1);
        return replies.get(Math.min(turn, replies.size() - 1));
    }

    /**
     * The next reading once its period has passed while streaming, else null.
     */
    public synchronized String dueReading() {
        long now = System.currentTimeMillis();
        if (!mStreaming || mReadings.isEmpty() || now - mLastReadingTime < READING_PERIOD_MS)
            return null;
        mLastReadingTime = now;
        return mReadings.get(mNextReading++ % mReadings.size());
    }

    /**
     * The link to the app went down: a continuous send ends with it.
     */
    public synchronized void linkDown() {
        mStreaming = false;
    }
}
