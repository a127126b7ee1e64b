/*
 * Gives static log entry points, with and without an explicit tag, whose bodies are all empty, so
 * calls produce no output whatever AppData.loggingEnabled says.
 */
package be.ralrilix.zsbleidlib.domain;

// Logging is disabled: all methods are no-ops.
public class LogUtil {

    public static void Logi (String tag, String msg) {
    }

    public static void Logi (String msg) {
    }

    public static void Loge (String tag, String msg) {
    }
    public static void Loge (String msg) {
    }
    public static void Logd (String msg) {
    }

    public static void Logd (String tag, String msg) {
    }

}
