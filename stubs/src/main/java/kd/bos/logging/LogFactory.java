// Stand-in for the platform: the logger factory (errors go to System.err, info is silent).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(final Class<?> clazz) {
        return new Log() {
            public void error(String msg) {
                System.err.println("[ERROR] " + clazz.getSimpleName() + ": " + msg);
            }

            // This stub drops info messages and prints errors to System.err, whereas the
            // platform's logger writes both to its log.
            public void info(String msg) {
            }
        };
    }
}
