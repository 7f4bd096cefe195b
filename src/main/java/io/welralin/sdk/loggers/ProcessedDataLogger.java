/*
 * Appends caller-serialized text lines to a CSV file for each session, gated by a static switch
 * shared by every instance and by a per-instance flag. The constructor only records the log name
 * and header line. The file is created on the first logDataPoint call of a session, in the
 * session's root folder, and named from the session's file prefix plus the log name. When the
 * session id changes, a new file is started and the header line is written once. Finding that file
 * already present, or failing to create it, disables the instance for good.
 */
package io.welralin.sdk.loggers;

import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.SessionInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class ProcessedDataLogger {

    private static final String tag = "SDK/ProcessedDataLogger";

    private boolean mDataLoggerEnabled;
    private UUID mSessionId;
    private String mLogName;
    private File mRootFile;
    private File mLogFile;
    private String mHeaders;
    private DeviceDescriptor deviceDescriptor;

    /**
     * Read at construction and again on every logDataPoint call, so clearing it pauses writing in
     * all instances without disabling them.
     */
    private static boolean dataLoggersEnabled = false;

    public static void enableDataLoggers(boolean enable) {
        dataLoggersEnabled = enable;
    }

    public static boolean areDataLoggersEnabled() {
        return dataLoggersEnabled;
    }

    private ProcessedDataLogger() {
        mDataLoggerEnabled = false;
    }

    /**
     * If an argument is null, or loggers are globally disabled at this moment, the instance stays
     * disabled for good. Nothing in this class sets mDataLoggerEnabled back to true, so
     * enabling loggers later does not revive it.
     */
    public ProcessedDataLogger(String logName, String headers) {
        mDataLoggerEnabled = false;

        if (logName == null || headers == null) {
            WelralinSdk.sdkLog(Log.ERROR, tag, "Invalid parameters");
            return;
        }

        if (!dataLoggersEnabled) {
            WelralinSdk.sdkLog(Log.ERROR, tag, "Raw data logs are not enabled or allowed by user, no log will be created for " + logName);
            return;
        }

        mSessionId = null;
        mLogName = logName;
        mHeaders = headers;
        mDataLoggerEnabled = true;
    }


    /**
     * The file was just created empty, so append mode places the single header line at its top.
     */
    private void writeHeaders(long timestamp) throws IOException {
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true))) {
            buf.append(mHeaders);
            buf.newLine();
        }
    }

    public void  logDataPoint(String serializedDataPoint)
    {
        try {
            // This trace runs before the enable checks, so every call is logged even when nothing
            // is written to disk.
            WelralinSdk.sdkLog(Log.VERBOSE, tag, String.format("Log: %s, Raw Data: %s", mLogName, serializedDataPoint));
            if (!dataLoggersEnabled) return;
            if (!mDataLoggerEnabled) return;

            SessionInfo sessionInfo = WelralinSdk.getSessionInfo();
            // With no active session, the point is dropped rather than buffered.
            if (sessionInfo == null) return;

            // mSessionId starts null, and equals(null) is false, so the first call that sees a
            // session always sets up a file. For example, sessions A then B give one file for
            // each, each with its own header.
            if (!sessionInfo.getSessionId().equals(mSessionId)) {
                // update session info and setup log
                try {
                    mSessionId = sessionInfo.getSessionId();
                    mRootFile = sessionInfo.getRootFolder();
                    mLogFile = new File(mRootFile, String.format(Locale.US, "%s%s.csv", sessionInfo.getFilePrefix(), mLogName));
                    // An existing file is not appended to; the instance is disabled instead, so a
                    // second logger with the same name in the same session writes nothing.
                    if (mLogFile.exists()) {
                        WelralinSdk.sdkLog(Log.ERROR, tag, "Log already exists " + mLogName);
                        mDataLoggerEnabled = false;
                        return;
                    }
                    mLogFile.createNewFile();
                    writeHeaders(sessionInfo.getSessionTimestamp());
                } catch (IOException e) {
                    e.printStackTrace();
                    WelralinSdk.sdkLog(Log.ERROR, tag, "Error creating/writing to log file " + mLogFile.getCanonicalPath());
                    mDataLoggerEnabled = false;
                    return;
                }
            }

            // Each point reopens the file in append mode and closes it again, so every written
            // line is on disk before the call returns.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true))) {
                buf.append(serializedDataPoint);
                buf.newLine();
                buf.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            WelralinSdk.sdkLog(Log.ERROR, tag, "Error during IO operation: " + e.getMessage());
        }
    }

}
