// Stand-in for the host platform's run-mode helper: the clouds, apps and forms a run mode hides; the stand-in host runs in the full mode, which hides none.
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    /** Quoted cloud ids hidden by the run mode, joined by commas; empty when none. */
    public static String getCloudIdsFromBlackList() {
        return "";
    }

    /** Quoted app ids hidden by the run mode, joined by commas; empty when none. */
    public static String getAppIdFromBlacklist() {
        return "";
    }

    /** Quoted form numbers of the app hidden by the run mode, joined by commas; empty when none. */
    public static String getEntityNumFromBlacklist(String appNumber) {
        return "";
    }
}
