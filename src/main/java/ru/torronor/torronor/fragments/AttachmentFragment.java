/*
 * Shows the attach panel as a dialog without a title, placed just above a screen position given at
 * creation, and turns each pick into a call on the host activity, which must implement
 * OnContentLoaderListener. Gallery, file and contact picks go out through system pickers and come
 * back in onActivityResult. There getPath turns each content URI into a file path, copying the
 * content into a new folder when the provider gives no path. The location is the last known fix,
 * read after the permission check and read again once the permission is granted. Every path that
 * delivers a result then dismisses the panel.
 */
package ru.torronor.torronor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.utils.FileUtils;
import ru.torronor.torronor.utils.PermissionUtils;
import ru.torronor.torronor.utils.ToastUtils;

/**
 * The attach panel above the chat's edit panel: media from the gallery, a file, a contact of the
 * address book, the current location, or a video recorded on its video page. What the user
 * picks goes to the activity (OnContentLoaderListener); media types are MediaStore's (1 image,
 * 3 video).
 */
public class AttachmentFragment extends DialogFragment implements View.OnClickListener,
        VideoFragment.OnVideoRecordedListener {

    public static final String TAG = AttachmentFragment.class.getSimpleName();

    private static final String ARG_BOTTOM = "AttachmentFragment.bottom";
    /**
     * Request codes of the three pickers and of the location permission request. onActivityResult
     * and onRequestPermissionsResult tell the answers apart by them.
     */
    private static final int REQUEST_MEDIA = 1;
    private static final int REQUEST_FILE = 2;
    private static final int REQUEST_CONTACT = 3;
    private static final int REQUEST_LOCATION = 4;
    /**
     * The two values handed to onMediaLoaded; getMediaType and onVideoRecorded pick one of them.
     */
    private static final int MEDIA_TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int MEDIA_TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    /**
     * The fragment casts getActivity() to this interface, so a host that does not implement it
     * fails with a ClassCastException on the first result.
     */
    public interface OnContentLoaderListener {
        /**
         * Several gallery items at once, as path to media type in the order they were picked. Two
         * items with the same path keep one entry.
         */
        void onMediaLoaded(Map<String, Integer> medias);

        void onMediaLoaded(String mediaPath, int type);

        void onLocationLoaded(LatLng latLng);

        void onFileLoaded(String filename, String filePath);

        void onContactLoaded(String displayName, String phoneNumber);
    }

    /**
     * A panel as wide as the screen whose bottom edge is at top (screen coordinates); p, the
     * attach icon's centre, is not needed for that.
     */
    public static AttachmentFragment getInstance(Point p, int top) {
        AttachmentFragment fragment = new AttachmentFragment();
        Bundle args = new Bundle();
        // Only the top coordinate is stored; onStart reads it back to place the window.
        args.putInt(ARG_BOTTOM, top);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be called before the dialog's content view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_attachment, container, false);
        // Every control of the panel goes to onClick, which switches on the view id.
        for (int id : new int[]{R.id.attach_gallery, R.id.attach_video, R.id.attach_file, R.id.attach_contact,
                R.id.attach_location}) {
            v.findViewById(id).setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The window's top is the given bottom minus the panel height, clamped at 0. With a
            // bottom of 900 px and a 300 px panel the window starts at y 600; with a bottom of 200
            // it starts at 0.
            params.y = Math.max(0, getArguments().getInt(ARG_BOTTOM)
                    - getResources().getDimensionPixelSize(R.dimen.attachment_panel_height));
            window.setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attach_gallery:
                // Any type is asked for, then narrowed to images and videos by EXTRA_MIME_TYPES.
                // Several items may come back, in the result's ClipData.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_MEDIA);
                break;
            case R.id.attach_file:
                // CATEGORY_OPENABLE asks only for content that can be opened as a stream, which
                // getPath needs to copy it.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE);
                break;
            case R.id.attach_contact:
                // Picks a phone entry rather than a whole contact, so the returned URI points at
                // one row with DISPLAY_NAME and NUMBER.
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CONTACT);
                break;
            case R.id.attach_location:
                sendLocation();
                break;
            case R.id.attach_video:
                // The video page replaces the panel's page container inside this dialog. This
                // fragment implements VideoFragment.OnVideoRecordedListener for its result.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.attach_page_container, new VideoFragment(), VideoFragment.TAG)
                        .commit();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnContentLoaderListener listener = (OnContentLoaderListener) getActivity();
        // A cancelled pick, an empty answer or a missing host returns before dismiss, so the panel
        // stays open.
        if (resultCode != Activity.RESULT_OK || data == null || listener == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_MEDIA:
                ClipData clip = data.getClipData();
                // A single pick may come as getData alone or as a ClipData of one item, and both
                // go to the single-media callback. For example, three pictures give a map of three
                // entries, while one picture gives onMediaLoaded(path, type).
                if (clip == null || clip.getItemCount() == 1) {
                    Uri uri = clip == null ? data.getData() : clip.getItemAt(0).getUri();
                    listener.onMediaLoaded(getPath(uri), getMediaType(uri));
                } else {
                    Map<String, Integer> medias = new LinkedHashMap<>();
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        medias.put(getPath(uri), getMediaType(uri));
                    }
                    listener.onMediaLoaded(medias);
                }
                break;
            case REQUEST_FILE:
                String path = getPath(data.getData());
                // The message's file name is the last part of the local path; for a copy, that is
                // the provider's display name.
                listener.onFileLoaded(new File(path).getName(), path);
                break;
            case REQUEST_CONTACT:
                Cursor c = getContext().getContentResolver().query(data.getData(), new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (c != null) {
                    // A contact message carries the number as digits and "+" only (string contact).
                    if (c.moveToFirst()) {
                        // For example, "+7 (912) 345-67-89" becomes "+79123456789".
                        listener.onContactLoaded(c.getString(0), c.getString(1).replaceAll("[^0-9+]", ""));
                    }
                    c.close();
                }
                break;
        }
        // Closes the panel once a result came back, whatever the request code, even when the
        // contact query found no row.
        dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant runs sendLocation again; a refusal leaves the panel open with nothing sent.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendLocation();
        }
    }

    @Override
    public void onVideoRecorded(File file) {
        ((OnContentLoaderListener) getActivity()).onMediaLoaded(file.getAbsolutePath(), MEDIA_TYPE_VIDEO);
        dismiss();
    }

    /**
     * The last location the phone knows, by GPS or else by the network.
     */
    private void sendLocation() {
        // Stops here whenever mayRequestPermissions returns false; after a grant,
        // onRequestPermissionsResult calls this method again.
        if (!PermissionUtils.mayRequestPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION,
                getView(), R.string.location_permission)) {
            return;
        }
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first; the network's last fix is used only when GPS has none.
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // When neither provider has a fix, the user gets a toast and the panel stays open.
        if (location == null) {
            ToastUtils.showToast(getContext(), R.string.location_unknown, Toast.LENGTH_SHORT);
            return;
        }
        ((OnContentLoaderListener) getActivity()).onLocationLoaded(
                new LatLng(location.getLatitude(), location.getLongitude()));
        dismiss();
    }

    private int getMediaType(Uri uri) {
        String type = getContext().getContentResolver().getType(uri);
        // Anything not reported as video/..., including an unknown type, counts as an image.
        return type != null && type.startsWith("video/") ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
    }

    /**
     * The file behind a picked item: its path when the provider tells it (MediaStore), else a copy
     * in the app's directory under its name.
     */
    private String getPath(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        String path = null;
        // The URI's last segment names the copy when the provider gives no DISPLAY_NAME.
        String name = uri.getLastPathSegment();
        Cursor c = resolver.query(uri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // DbUtils gives null when the DATA column is absent or NULL, which leads to the
                // copy below.
                path = DbUtils.getStringValue(c, MediaStore.MediaColumns.DATA, null);
                name = DbUtils.getStringValue(c, OpenableColumns.DISPLAY_NAME, name);
            }
            c.close();
        }
        if (path != null) {
            return path;
        }
        // Each copy gets a new folder named by the current time in milliseconds, so picks made at
        // different moments with the same name do not overwrite each other.
        File dir = new File(FileUtils.getDirectory(Environment.DIRECTORY_DOWNLOADS),
                Long.toString(System.currentTimeMillis()));
        File file = new File(dir, name);
        try {
            InputStream in = resolver.openInputStream(uri);
            dir.mkdirs();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            // The path is returned even after a failed copy, and the file there may be partial or
            // absent.
            Log.e(TAG, "Cannot copy " + uri, e);
        }
        return file.getAbsolutePath();
    }
}
