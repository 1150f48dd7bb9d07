// Stands in for the host platform: the logger factory (errors go to System.err, info is dropped).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new ErrLog(type.getName());
    }

    private static final class ErrLog implements Log {
        private final String name;

        ErrLog(String name) {
            this.name = name;
        }

        public void info(String msg) {
        }

        public void info(String msg, Object arg) {
        }

        public void error(String msg) {
            System.err.println("ERROR " + name + " - " + msg);
        }

        public void error(String msg, Object arg) {
            if (arg instanceof Throwable) {
                error(msg);
                ((Throwable) arg).printStackTrace();
                return;
            }
            int i = msg == null ? -1 : msg.indexOf("{}");
            error(i < 0 ? msg : msg.substring(0, i) + arg + msg.substring(i + 2));
        }
    }
}
