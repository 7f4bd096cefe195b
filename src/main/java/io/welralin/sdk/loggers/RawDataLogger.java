/*
 * Writes DataPoint raw strings for one device to a CSV file for each session. The file is created
 * on the first logDataPoint call of a session, in the session's root folder, and named from the
 * session's file prefix plus the log name. It opens with a metadata block built from the device
 * name, the session start time and the first point's sampling frequency. A static switch shared by
 * all instances, together with a per-instance flag, decides whether anything is written. A name
 * clash or a failure while setting up the file disables the instance for good.
 */
package io.welralin.sdk.loggers;

import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.SessionInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class RawDataLogger {

    private static final String tag = "SDK/RawDataLogger";

    private boolean mRawDataLoggerEnabled;
    private UUID mSessionId;
    private String mLogName;
    private File mRootFile;
    private File mLogFile;
    private DeviceDescriptor deviceDescriptor;

    /**
     * Independent of ProcessedDataLogger's switch, so raw and processed logging are enabled
     * separately.
     */
    private static boolean rawDataLoggersEnabled = false;

    public static void enableDataLoggers(boolean enable) {
        rawDataLoggersEnabled = enable;
    }

    public static boolean areDataLoggersEnabled() {
        return rawDataLoggersEnabled;
    }

    /**
     * A null argument or a global switch that is off at construction leaves the instance disabled,
     * and nothing here re-enables it later.
     */
    public RawDataLogger(DeviceDescriptor deviceDescriptor, String logName) {
        mRawDataLoggerEnabled = false;

        if (logName == null || deviceDescriptor == null) {
            WelralinSdk.sdkLog(Log.ERROR, tag, "Invalid parameters");
            return;
        }

        this.deviceDescriptor = deviceDescriptor;
        if (!rawDataLoggersEnabled) {
            WelralinSdk.sdkLog(Log.ERROR, tag, "Raw data logs are not enabled or allowed by user, no log will be created for " + logName);
            return;
        }

        mSessionId = null;
        mLogName = logName;
        mRawDataLoggerEnabled = true;
    }


    /**
     * The block is the header row, then key-value lines (format version, device name, session
     * start and sampling frequency, with N/A placeholders), then the header row again, so the
     * column names sit directly above the data.
     */
    private void writeHeaders(long timestamp, int samplingFrequency) throws IOException {

        try (BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true))) {
            buf.append(DataPoint.getRawDataHeaders());
            buf.newLine();
            buf.append("WelralinRawDataFormat: 3.0");
            buf.newLine();
            buf.append("FirmwareRevision: N/A");
            buf.newLine();
            buf.append("DeviceName: " + deviceDescriptor.deviceName);
            buf.newLine();
            buf.append("SerialNumber: N/A");
            buf.newLine();
            buf.append("Location: N/A");
            buf.newLine();
            buf.append("Start: " + getTimestampString(timestamp));
            buf.newLine();
            buf.append("SamplingFrequency: " + samplingFrequency);
            buf.newLine();
            buf.append(DataPoint.getRawDataHeaders());
            buf.newLine();
        }
    }

    public void  logDataPoint(DataPoint dataPoint)
    {
        try {
            // The point is serialized before the enable checks so that the verbose trace below
            // always shows it.
            String rawData = dataPoint.toRawDataString();
            WelralinSdk.sdkLog(Log.VERBOSE, tag, String.format("Device: %s, Raw Data: %s", deviceDescriptor.deviceName, rawData));
            if (!rawDataLoggersEnabled) return;
            if (!mRawDataLoggerEnabled) return;

            SessionInfo sessionInfo = WelralinSdk.getSessionInfo();
            if (sessionInfo == null) return;

            // mSessionId starts null, so the first call within a session always creates a file;
            // when the session id changes, a new file and header follow.
            if (!sessionInfo.getSessionId().equals(mSessionId)) {
                // update session info and setup log
                try {
                    mSessionId = sessionInfo.getSessionId();
                    mRootFile = sessionInfo.getRootFolder();
                    mLogFile = new File(mRootFile, String.format(Locale.US, "%s%s.csv", sessionInfo.getFilePrefix(), mLogName));
                    // An existing file is never appended to; the instance is disabled instead.
                    if (mLogFile.exists()) {
                        WelralinSdk.sdkLog(Log.ERROR, tag, "Log already exists " + mLogName);
                        mRawDataLoggerEnabled = false;
                        return;
                    }
                    mLogFile.createNewFile();

                    // The sampling frequency comes from the first point of the session, so later
                    // points with a different nominal frequency leave the header unchanged.
                    writeHeaders(sessionInfo.getSessionTimestamp(), dataPoint.nominalSamplingFrequency);
                } catch (IOException e) {
                    e.printStackTrace();
                    WelralinSdk.sdkLog(Log.ERROR, tag, "Error creating/writing to log file " + mLogFile.getCanonicalPath());
                    mRawDataLoggerEnabled = false;
                    return;
                }
            }

            // The file is reopened in append mode for every point, so each line is flushed and
            // closed before the call returns.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true))) {
                buf.append(rawData);
                buf.newLine();
                buf.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            WelralinSdk.sdkLog(Log.ERROR, tag, "Error during IO operation: " + e.getMessage());
        }
    }

    /**
     * Formats epoch milliseconds in the default time zone. For example, 0 in UTC gives "1970-01-01
     * 00:00:00.000". A new formatter is made on each call, so no formatter state is shared between
     * calls.
     */
    private static String getTimestampString(long timestamp) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        Date dateTime = new Date(timestamp);

        return dateFormat.format(dateTime);
    }

}
