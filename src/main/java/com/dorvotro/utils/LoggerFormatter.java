package com.dorvotro.utils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record in the log file: the level, then the message Logger built (date, tag and
 * text).
 */
public class LoggerFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return record.getLevel() + " " + formatMessage(record) + "\n";
    }
}
