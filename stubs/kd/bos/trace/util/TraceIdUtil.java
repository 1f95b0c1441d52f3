package kd.bos.trace.util;

import kd.bos.context.RequestContext;

/** Stand-in for the host platform: the trace id of this thread, else the request's. */
public class TraceIdUtil {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static void setCurrentTraceId(String traceId) {
        CURRENT.set(traceId);
    }

    public static String getCurrentTraceId() {
        String traceId = CURRENT.get();
        return traceId == null ? RequestContext.get().getTraceId() : traceId;
    }
}
