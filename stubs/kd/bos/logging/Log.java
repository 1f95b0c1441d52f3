package kd.bos.logging;

import java.util.regex.Matcher;

import kd.bos.trace.util.TraceIdUtil;

/** Stand-in for the host platform: prints to standard error with the trace id; {} takes an argument. */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        print("INFO", format, args);
    }

    public void error(String message) {
        print("ERROR", message);
    }

    public void error(String message, Throwable e) {
        print("ERROR", message + " " + e);
    }

    private void print(String level, String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println(level + " [" + TraceIdUtil.getCurrentTraceId() + "] " + name + ": " + message);
    }
}
