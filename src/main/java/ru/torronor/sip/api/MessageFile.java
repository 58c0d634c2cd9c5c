/*
 * Models a file attached to a message and converts it to and from Android ContentValues, using the
 * FIELD_ constants as keys in both directions. The ContentValues constructor copies only the keys
 * that are present and leaves the rest at Java defaults; getContentValues writes them back but
 * omits the message id and size while they are not positive. getThumbUrl and getUrl build
 * addresses from string resources using the server URL, a caller-supplied message id and the hash
 * in hex.
 */
package ru.torronor.sip.api;

import android.content.ContentValues;
import android.content.Context;

import ru.torronor.torronor.R;

public class MessageFile {

    public static final String FIELD_ID = "_id";

    // Тип файла
    public static final String FIELD_TYPE = "file_type";

    // Уникальный идентификатор файла
    public static final String FIELD_HASH = "file_hash";

    // Идентификатор сообщения, к которому прикреплен файл
    public static final String FIELD_SMID = "file_smid";

    // размер файла
    public static final String FIELD_SIZE = "file_size";

    // URL файла на сервере
    public static final String FIELD_SERVER_URL = "server_url";

    // Локальный путь к файлу
    public static final String FIELD_LOCAL_PATH = "local_path";

    // Имя файла
    public static final String FIELD_NAME = "file_name";

    /**
     * Stored as an integer flag rather than a boolean; getIsUploading treats only the value 1 as
     * true.
     */
    public static final String FIELD_IS_UPLOADING = "file_is_uploading";


    private int    type;
    private int    hash;
    private long   smid;
    private long   size;
    private String serverUrl;
    private String localPath;
    private String name;
    private int isUploading;

    /**
     * Only type and hash are set here; strings stay null and numbers zero, and size has no setter,
     * so it is filled only from ContentValues.
     */
    public MessageFile(int type, int hash) {
        this.type = type;
        this.hash = hash;
    }

    /**
     * A missing key keeps the default: 0 for numbers, null for strings.
     */
    public MessageFile(ContentValues cv) {
        Integer tempInt = cv.getAsInteger(FIELD_TYPE);
        if (tempInt != null) {
            this.type = tempInt;
        }
        tempInt = cv.getAsInteger(FIELD_HASH);
        if (tempInt != null) {
            this.hash = tempInt;
        }
        Long tempLong = cv.getAsLong(FIELD_SMID);
        if (tempLong != null) {
            this.smid = tempLong;
        }
        String temp = cv.getAsString(FIELD_SERVER_URL);
        if (temp != null) {
            this.serverUrl = temp;
        }
        temp = cv.getAsString(FIELD_LOCAL_PATH);
        if (temp != null) {
            this.localPath = temp;
        }
        temp = cv.getAsString(FIELD_NAME);
        if (temp != null) {
            this.name = temp;
        }
        tempInt = cv.getAsInteger(FIELD_IS_UPLOADING);
        if (tempInt != null) {
            this.isUploading = tempInt;
        }
        tempLong = cv.getAsLong(FIELD_SIZE);
        if (tempLong != null) {
            this.size = tempLong;
        }
    }

    /**
     * Null strings are put as null values, so those keys are always present.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_TYPE, type);
        cv.put(FIELD_HASH, hash);
        cv.put(FIELD_SERVER_URL, serverUrl);
        cv.put(FIELD_LOCAL_PATH, localPath);
        cv.put(FIELD_NAME, name);
        cv.put(FIELD_IS_UPLOADING, isUploading);

        // A zero or negative smid is left out instead of written, e.g. new MessageFile(1, h)
        // yields no file_smid key.
        if (smid > 0) {
            cv.put(FIELD_SMID, smid);
        }
        if (size > 0) {
            cv.put(FIELD_SIZE, size);
        }

        return cv;
    }

    public int getType() {
        return type;
    }

    public int getHash() {
        return hash;
    }

    public long getSmId() {
        return smid;
    }

    public long getSize() {
        return size;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String path) {
        localPath = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSmid(long smid) {
        this.smid = smid;
    }

    public String getThumbUrl(Context context, String smid){
        // The smid argument, not the field, goes into the URL; the hash is unsigned hex, e.g. 255
        // gives "ff" and -1 gives "ffffffff".
        return context.getString(R.string.thumb_server_url, this.serverUrl, smid, Integer.toHexString(hash));
    }
    public String getUrl(Context context, String smid){
        return context.getString(R.string.server_url, this.serverUrl, smid, Integer.toHexString(hash));
    }

    public boolean getIsUploading(){
        return (isUploading == 1);
    }

    public void setIsUploading(boolean isUploading){
        // Writes 1 or 0 so the value matches what getIsUploading and the ContentValues round trip
        // expect.
        this.isUploading = isUploading ? 1 : 0;
    }
}
