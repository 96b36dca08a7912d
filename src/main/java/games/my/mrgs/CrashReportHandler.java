package games.my.mrgs;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    /**
     * All exceptions, not handled by other handlers, are sent to previousHandler.
     */
    public final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * @param aPreviousHandler may be null.
     */
    public CrashReportHandler(Thread.UncaughtExceptionHandler aPreviousHandler) {
        previousHandler = aPreviousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // The exception is reported first because the previous handler may end the process and
        // never return.
        MRGSCrashReports.logAndSendException(thread, ex);

        // With no previous handler, the exception stops here after being reported.
        if (null != previousHandler) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
