/*
 * Identifies one recording session by a random UUID and its creation time, both fixed at
 * construction, together with the folder it belongs to. getFilePrefix turns the time and UUID into
 * a file name prefix.
 */
package io.welralin.sdk.data;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SessionInfo {
    private UUID uuid;
    private long timestamp;
    private File rootFolder;

    public SessionInfo(File rootFolder){
        this.uuid = UUID.randomUUID();
        this.timestamp = System.currentTimeMillis();
        this.rootFolder = rootFolder;
    }

    public UUID getSessionId(){
        return uuid;
    }
    public long getSessionTimestamp(){return timestamp;}
    public File getRootFolder(){ return rootFolder; }

    public String getFilePrefix(){
        // Yields the shape yyyyMMdd-HHmmss-<uuid>- with a trailing hyphen, so callers append only
        // the rest of the file name.
        return String.format("%s-%s-", getTimestampStringShort(timestamp), uuid.toString());
    }

    private static String getTimestampStringShort(long timestamp){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        Date dateTime = new Date(timestamp);
        return dateFormat.format(dateTime);
    }

}
