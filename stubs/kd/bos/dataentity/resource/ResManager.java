package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: it has no translations and gives back the text.
 */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
