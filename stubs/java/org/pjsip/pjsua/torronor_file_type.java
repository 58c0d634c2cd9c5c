package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): the kind of file a message carries.
 */
public enum torronor_file_type {
    FILE_TYPE_NO(0),
    FILE_TYPE_PICTURE(1),
    FILE_TYPE_VIDEO(2),
    FILE_TYPE_AUDIO(3),
    FILE_TYPE_BIN(4);

    private final int mValue;

    torronor_file_type(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * A value the enum does not name gives FILE_TYPE_NO.
     */
    public static torronor_file_type swigToEnum(int value) {
        for (torronor_file_type e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        return FILE_TYPE_NO;
    }
}
