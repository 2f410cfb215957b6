/*
 * Writes text lines, each prefixed with a timestamp, to an optional PrintStream and, when echo is
 * on, to standard output. setLevel sets both the threshold and the enabled flag: any level other
 * than OFF enables output. log drops messages below the threshold, builds a line from the logger
 * identity, thread id, source and message, and passes it to writeLine to be timestamped. A new
 * logger starts disabled at OFF, so nothing is written until setLevel or setEnabled turns it on;
 * getInstance creates one shared instance on System.out on its first call.
 */
package com.valtarex.logging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

public class TextLogger implements AppLogger {
    /**
     * Shared logger that getInstance creates on first use; it starts disabled like any other
     * instance.
     */
    protected static TextLogger instance;
    /**
     * Destination for output; when null, lines reach only the console, and only if echo is on.
     */
    protected PrintStream out = null;
    protected boolean echoToConsole = false;
    /**
     * Gate checked by writeLine and writeText; setLevel keeps it in step with the level.
     */
    protected boolean enabled = false;
    /**
     * Built on the first timestamp request inside the synchronized formatTimestamp, so one
     * formatter is created per logger and never used by two threads at once.
     */
    protected SimpleDateFormat dateFormat;
    /**
     * Minimum level that log lets through; OFF by default, which also leaves the logger disabled.
     */
    protected Level level = Level.OFF;

    /**
     * Static switch read by the stream constructor and by writeText; when nonzero, writeText
     * prints the bare message even when a timestamp was requested.
     */
    public static int flags = 0;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // The key slot is index % 5, so index 7 is XORed with the third key and the pattern
        // restarts every five characters.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public TextLogger() {
        this.out = null;
        this.enabled = false;
    }

    public TextLogger(OutputStream stream) {
        // A null stream with flags at zero leaves out null, so output goes only to the console
        // when echo is enabled.
        if ((stream == null) && (flags == 0)) {
            this.out = null;
        } else {
            this.out = new PrintStream(stream);
        }
    }

    @Override
    public void setEchoToConsole(boolean echo) {
        this.echoToConsole = echo;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Synchronized because SimpleDateFormat keeps mutable state and the formatter is created
     * lazily on the first call.
     */
    public synchronized String formatTimestamp() {
        if (this.dateFormat == null) {
            this.dateFormat = new SimpleDateFormat(strings[3], Locale.getDefault());
        }
        return this.dateFormat.format(new Date());
    }

    @Override
    public void log(Level messageLevel, String source, String message) {
        // Levels compare by intValue: with the threshold at INFO (800), a FINE message (500) is
        // dropped and a WARNING (900) is written.
        if ((isEnabled()) && (messageLevel.intValue() >= this.level.intValue())) {
            long threadId = Thread.currentThread().getId();
            int identity = System.identityHashCode(this);
            // writeLine adds the timestamp, so this line carries only the identity hash, thread
            // id, source and message.
            writeLine("" + identity + "" + threadId + strings[1] + source + strings[0] + message);
        }
    }

    @Override
    public void writeLine(String message) {
        // Checks only the enabled flag, so a direct call bypasses the level threshold that log
        // applies.
        if (this.enabled) {
            String timestamp = formatTimestamp();
            message = timestamp + strings[2] + message;
            if (this.out != null) {
                this.out.println(message);
            }
            if (this.echoToConsole) {
                System.out.println(message);
            }
        }
    }

    @Override
    public void write(String message) {
        // Writes with print, so no timestamp and no line break are added.
        writeText(message, false);
    }

    public void writeText(String message, boolean withTimestamp) {
        if (this.enabled) {
            String text;
            if (withTimestamp) {
                String timestamp = formatTimestamp();
                text = timestamp + strings[0] + message;
                // A nonzero flags value discards the timestamped text built just above.
                if (flags != 0) {
                    text = message;
                }
            } else {
                text = message;
            }
            if (this.out != null) {
                this.out.print(text);
            }
            if (this.echoToConsole) {
                System.out.print(text);
            }
        }
    }

    public static TextLogger getInstance() {
        if (instance == null) {
            instance = new TextLogger(System.out);
        }
        return instance;
    }

    public void setStream(PrintStream stream) {
        this.out = stream;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setLevel(Level newLevel) {
        this.level = newLevel;
        // Setting OFF disables the logger, so enabling and the level cannot drift apart through
        // this method.
        setEnabled(newLevel.intValue() != Level.OFF.intValue());
    }

    @Override
    public void debug(String source, String message) {
        // The shortcut methods map debug to FINE, verbose to FINER, trace to FINEST, logInfo to
        // INFO, warning to WARNING and error to SEVERE.
        log(Level.FINE, source, message);
    }

    @Override
    public void verbose(String source, String message) {
        log(Level.FINER, source, message);
    }

    @Override
    public void trace(String source, String message) {
        log(Level.FINEST, source, message);
    }

    @Override
    public void logInfo(String source, String message) {
        log(Level.INFO, source, message);
    }

    @Override
    public void error(String source, String message, Throwable throwable) {
        log(Level.SEVERE, source, message);
    }

    @Override
    public void warning(String source, String message) {
        log(Level.WARNING, source, message);
    }
}
