// Stand-in for the host platform's system parameters: whether errors show their stack trace (setting import.showStackTrace).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("import.showStackTrace");
    }
}
