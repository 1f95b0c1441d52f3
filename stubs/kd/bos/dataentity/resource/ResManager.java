package kd.bos.dataentity.resource;

/** Stand-in for the host platform: resources; the stand-in has the given text only. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
