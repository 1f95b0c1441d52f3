package kd.bos.dataentity.utils;

/** Stand-in for the host platform: string helpers. */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
