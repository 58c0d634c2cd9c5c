/*
 * Picks its page from EXTRA_TYPE. Type 1 queries the shared pictures and videos into a grid in
 * this activity. Other types host a PhotosFragment, whose choice comes back through onChoosePhoto.
 * A chosen photo is saved as the chat background for type 2, or broadcast as the group avatar
 * otherwise, and the screen then finishes.
 */
package ru.torronor.torronor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import org.pjsip.pjsua.torronor_file_type;

import java.io.File;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.fragments.PhotosFragment;
import ru.torronor.sip.utils.Log;

/**
 * The contact screen's pages (Interactions.openFragmentContainerActivity), for a contact or a
 * group. Type 1: the photos and videos shared with it (id: the buddy's or the group's). Type 2:
 * a photo chosen as its chat's background (id: the contact's or the group's). Type 3: a photo
 * chosen as the group's avatar, handed to the contact screen by broadcast.
 */
public class FragmentContainerActivity extends PermissionActivity implements PhotosFragment.OnChooseFileListener {

    public static final String TAG = FragmentContainerActivity.class.getSimpleName();

    public static final String EXTRA_TYPE = "FragmentContainerActivity.EXTRA_TYPE";
    public static final String EXTRA_ID = "FragmentContainerActivity.EXTRA_ID";
    public static final String EXTRA_IS_GROUP = "FragmentContainerActivity.EXTRA_IS_GROUP";

    private int mType;
    private String mId;
    private boolean mIsGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A missing type defaults to 1. The type indexes titles as type minus one, so only 1 to 3
        // have a title.
        mType = getIntent().getIntExtra(EXTRA_TYPE, 1);
        mId = getIntent().getStringExtra(EXTRA_ID);
        mIsGroup = getIntent().getBooleanExtra(EXTRA_IS_GROUP, false);
        int[] titles = {R.string.shared_files, R.string.chat_background, R.string.change_group_photo};
        initToolbar(R.id.toolbar, titles[mType - 1]).setDisplayShowTitleEnabled(false);

        if (mType == 1) {
            showSharedFiles();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, PhotosFragment.newInstance(false), PhotosFragment.TAG)
                    .commit();
        }
    }

    private void showSharedFiles() {
        String picture = String.valueOf(torronor_file_type.FILE_TYPE_PICTURE.swigValue());
        String video = String.valueOf(torronor_file_type.FILE_TYPE_VIDEO.swigValue());
        // For a buddy the selection reads (buddy_to = ? OR buddy_from = ?) AND (file_type = ? OR
        // file_type = ?) AND local_path NOT NULL, so only files already saved on the device are
        // listed.
        String selection = (mIsGroup ? "group_id = ?" : "(buddy_to = ? OR buddy_from = ?)")
                + " AND (file_type = ? OR file_type = ?) AND local_path NOT NULL";
        // The arguments follow the placeholders in order: the id once for a group or twice for a
        // buddy, then the picture and video type codes.
        String[] selectionArgs = mIsGroup ? new String[]{mId, picture, video} : new String[]{mId, mId, picture, video};
        GridView grid = (GridView) findViewById(R.id.shared_files_grid);
        grid.setVisibility(View.VISIBLE);
        int count = PhotosFragment.showPhotos(this, grid, getContentResolver().query(DBProvider.SHARED_MESSAGES_URI,
                new String[]{"local_path"}, selection, selectionArgs, "date DESC"));
        Log.d(TAG, count + " files shared with " + mId);
    }

    @Override
    public void onChoosePhoto(File photo) {
        if (mType == 2) {
            // Type 2 stores the photo's file URI under background, or under group_background for a
            // group.
            NotificationsActivity.saveProfile(this, mId, mIsGroup, mIsGroup ? "group_background" : "background",
                    Uri.fromFile(photo).toString());
        } else {
            Intent intent = new Intent(ContactActivity.BROADCAST_GROUP_SET_AVATAR);
            // Any type other than 2 sends the raw file path rather than a URI.
            intent.putExtra("CreateGroupActivity.group_photo_uri", photo.getPath());
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void onChooseAssetPhoto(String photo) {
    }
}
