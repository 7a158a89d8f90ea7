package kd.ebg.egf.common.utils.string;

/**
 * Stand-in for the general framework's string helpers.
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
