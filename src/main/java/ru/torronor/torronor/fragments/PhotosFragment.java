/*
 * Lists the device's images in a GridView and reports the one tapped. onCreateView inflates the
 * grid and takes the host context as OnChooseFileListener when it implements that interface.
 * onViewCreated then calls loadPhotos, which checks storage read permission through
 * PermissionUtils. If that check passes, loadPhotos queries MediaStore for file paths ordered by
 * DATE_ADDED descending and passes the cursor to showPhotos. When permission is requested instead,
 * onRequestPermissionsResult calls loadPhotos again once REQUEST_STORAGE is granted. onItemClick
 * turns the tapped URL back into a File for the listener and, if asked to, removes the fragment.
 */
package ru.torronor.torronor.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

import ru.torronor.torronor.R;
import ru.torronor.torronor.adapters.BackgroundImagesAdapter;
import ru.torronor.torronor.utils.PermissionUtils;

/**
 * The photos on the phone (MediaStore), newest first, in a grid. The one tapped is handed to the
 * host activity (OnChooseFileListener.onChoosePhoto).
 */
public class PhotosFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = PhotosFragment.class.getSimpleName();

    /**
     * Request code handed to PermissionUtils; onRequestPermissionsResult acts only on results that
     * carry it.
     */
    public static final int REQUEST_STORAGE = 117;

    private static final String ARG_REMOVE_ON_CHOOSE = "PhotosFragment.remove_on_choose";

    private GridView mGridView;
    /**
     * Stays null when the host context does not implement OnChooseFileListener. A tap then does
     * nothing beyond the optional removal.
     */
    private OnChooseFileListener mListener;

    public interface OnChooseFileListener {
        void onChoosePhoto(File photo);

        void onChooseAssetPhoto(String photo);
    }

    /**
     * removeOnChoose: the fragment removes itself once a photo is chosen.
     */
    public static PhotosFragment newInstance(boolean removeOnChoose) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REMOVE_ON_CHOOSE, removeOnChoose);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGridView = (GridView) inflater.inflate(R.layout.fragment_photos, container, false);
        mGridView.setOnItemClickListener(this);
        if (getContext() instanceof OnChooseFileListener) {
            mListener = (OnChooseFileListener) getContext();
        }
        return mGridView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadPhotos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, because loadPhotos asks for a single permission.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        }
    }

    private void loadPhotos() {
        // A false result stops here. The grid has no adapter until a later granted result runs
        // loadPhotos again.
        if (!PermissionUtils.mayRequestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE,
                mGridView, R.string.photos_permission)) {
            return;
        }
        // The projection is the DATA column alone, so column 0 of the cursor is the file path that
        // showPhotos reads.
        showPhotos(getActivity(), mGridView, getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC"));
    }

    /**
     * Shows in the grid the files whose paths are the cursor's first column, and closes it; how many.
     */
    public static int showPhotos(Context context, GridView grid, Cursor c) {
        ArrayList<String> urls = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                urls.add(Uri.fromFile(new File(c.getString(0))).toString());
            }
            c.close();
        }
        // The adapter is set even for a null or empty cursor, so the grid is replaced with an
        // empty list and 0 is returned.
        grid.setAdapter(new BackgroundImagesAdapter(context, R.layout.item_gallery_photo, urls));
        return urls.size();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String url = ((BackgroundImagesAdapter) parent.getAdapter()).getData(position);
        if (mListener != null) {
            mListener.onChoosePhoto(new File(Uri.parse(url).getPath()));
        }
        // This is checked after the listener is notified, so the chosen photo is delivered before
        // the fragment is removed.
        if (getArguments().getBoolean(ARG_REMOVE_ON_CHOOSE)) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
