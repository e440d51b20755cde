/*
 * Provides tagged verbose, debug, info, warning, error and fault logging calls whose bodies are
 * empty, plus boolean switches that are all fixed to false, so nothing logged through it produces
 * output.
 */
package us.nortera.android.sdk;

public class DebugLog {

    /**
     * Each public flag is a static final constant initialised to false, so Java copies its value
     * into any class that reads it; changing one takes effect only once those readers are
     * recompiled.
     */
    public static final boolean logFlagA = false;
    public static final boolean logFlagB = false;
    public static final boolean logFlagC = false;
    public static final boolean logFlagD = false;
    public static final boolean logFlagE = false;
    public static final boolean logFlagF = false;
    public static final boolean logFlagG = false;
    public static final boolean logFlagH = false;
    public static final boolean logFlagI = false;
    public static final boolean logFlagJ = false;
    public static final boolean logFlagK = false;
    public static final boolean logFlagL = false;
    public static final boolean logFlagM = false;
    public static final boolean logFlagN = false;

    private static final boolean flagO = false;
    private static final boolean flagP = false;
    private static final boolean flagQ = false;
    private static final boolean flagR = false;
    private static final boolean flagS = false;

    // All logging methods are no-ops in this build.
    public static void logVerbose(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logError(String tag, String msg, Exception e) {
    }

    public static void logWarning(String tag, String msg) {
    }

    public static void logFault(String tag, String msg) {
    }
}
