/*
 * Declares the logging calls the program uses: level-tagged messages from a named source, raw text
 * writes, an error form that carries a Throwable, and switches for enabling, level and console
 * echo.
 */
package com.valtarex.logging;

import java.util.logging.Level;

public interface AppLogger {
    public void setEchoToConsole(boolean echo);
    public boolean isEnabled();
    public void log(Level messageLevel, String source, String message);
    public void writeLine(String message);
    public void write(String message);
    public void setEnabled(boolean enabled);
    public void setLevel(Level newLevel);
    public void debug(String source, String message);
    public void verbose(String source, String message);
    public void trace(String source, String message);
    public void logInfo(String source, String message);
    public void error(String source, String message, Throwable throwable);
    public void warning(String source, String message);
}
