/*
 * Looks up the local path of the message file whose id is EXTRA_FILE_ID and decodes that file into
 * the image view if it exists. A content observer on the message file URI, registered for the
 * activity's lifetime, repeats the lookup on each change. A picture whose download finishes later
 * therefore appears without reopening the screen.
 */
package ru.torronor.torronor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;

import ru.torronor.sip.api.MessageFile;
import ru.torronor.torronor.database.DBProvider;

/**
 * The picture of a chat message, full screen. A picture still downloading (the chat starts the
 * download as it opens this screen) shows once it is on the phone.
 */
public class Gallery2Activity extends PermissionActivity {
    public static final String EXTRA_SM_ID = "Gallery2Activity.EXTRA_SM_ID";
    public static final String EXTRA_BUDDY_ID = "Gallery2Activity.EXTRA_BUDDY_ID";
    public static final String EXTRA_GROUP_ID = "Gallery2Activity.EXTRA_GROUP_ID";
    public static final String EXTRA_FILE_ID = "Gallery2Activity.EXTRA_FILE_ID";

    private ImageView mImageView;
    /**
     * The Handler binds to the main looper because the field is initialised on the UI thread, so
     * onChange runs there and may update the view.
     */
    private final ContentObserver mFileObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            showPicture();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery2);
        mImageView = (ImageView) findViewById(R.id.gallery_image);
        // Notify-for-descendants is true, so a change to any row under the URI triggers a reload.
        getContentResolver().registerContentObserver(DBProvider.MESSAGE_FILE_URI, true, mFileObserver);
        showPicture();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mFileObserver);
        super.onDestroy();
    }

    private void showPicture() {
        String path = null;
        Cursor c = getContentResolver().query(DBProvider.MESSAGE_FILE_URI, new String[]{MessageFile.FIELD_LOCAL_PATH},
                "_id = ?", new String[]{Long.toString(getIntent().getLongExtra(EXTRA_FILE_ID, 0))}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        // Nothing is shown while the path is empty or the file is not yet on the device.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
