/*
 * Edits a device contact, or creates one when no contact id was passed, in which case mId becomes
 * "0". A loader first reads the contact's name and photo from the app's DBProvider. getRawId and
 * the fill methods then read phones, emails and postal addresses from ContactsContract into three
 * sections of EditContactDataLayout rows, and OnTextAddListener keeps a blank row at the end of
 * each section as the user types. The apply action writes the sections back in one batch: saveData
 * replaces every row of each kind on mRawId, while addNewContact inserts a raw contact and
 * attaches rows to it by back-reference. Photos from the camera or photo fragments are rotated and
 * JPEG-compressed into mDataPhoto, then written at once for an existing contact or held for
 * addNewContact.
 */
package ru.torronor.torronor;

import android.animation.Animator;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.ganfra.materialspinner.MaterialSpinner;

import io.codetail.animation.SupportAnimator;
import io.codetail.widget.RevealFrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.fragments.CameraFragment;
import ru.torronor.torronor.fragments.PhotosFragment;
import ru.torronor.torronor.managers.ScreenInfoManager;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.utils.FormatPhoneNumberUtil;
import ru.torronor.torronor.utils.ToastUtils;
import ru.torronor.torronor.views.EditContactDataLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditContactActivity extends PermissionActivity implements View.OnClickListener, CameraFragment.OnPhotoCapturedListener, PhotosFragment.OnChooseFileListener {

    /**
     * Passed to both initLoader and restartLoader, so a restart replaces the same loader instead
     * of adding a second one.
     */
    private static final int LOADER_ID_CONTACTS = 789;

    /**
     * Holds a long; when it is absent, onCreate reads the default 0, which puts the screen in
     * new-contact mode.
     */
    public static final String CONTACT_ID = "EditContactActivity.id";
    /**
     * These extras are read only by fillFromStarter, which runs when the loader returns no row.
     */
    public static final String EXTRA_NAME = "EditContactActivity.name";
    public static final String EXTRA_NUMBER = "EditContactActivity.number";
    /**
     * When this extra is nonzero, the buddy row it names overrides EXTRA_NAME and EXTRA_NUMBER.
     */
    public static final String EXTRA_BUDDY_ID = "EditContactActivity.buddy_id";

    /**
     * contactId must be non-null, because the cast to long unboxes it and unboxing null throws
     * NullPointerException.
     */
    public static void startEditContactMode(Activity activity, Long contactId) {
        Intent intent = new Intent(activity, EditContactActivity.class);
        intent.putExtra(CONTACT_ID, (long) contactId);
        activity.startActivity(intent);
    }

    /**
     * A new contact with the name and number filled in.
     */
    public static void startNewContactFromData(Activity activity, String name, String number) {
        Intent intent = new Intent(activity, EditContactActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_NUMBER, number);
        activity.startActivity(intent);
    }

    /**
     * A new contact filled in from the buddy's row.
     */
    public static void startNewContactFromBuddyMode(Context context, long buddyId) {
        Intent intent = new Intent(context, EditContactActivity.class);
        intent.putExtra(EXTRA_BUDDY_ID, buddyId);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as a service or the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
    /**
     * Upper bound, in bytes, on the compressed avatar JPEG. MyRunnable keeps lowering the quality
     * until the byte array is no larger than this.
     */
    public static final int FILE_MAX_SIZE = 1000000;
    /**
     * Section codes. Each EditContactDataLayout row is built with one of them, and
     * OnDeleteClickListener gets it back to choose which section to take the row from.
     */
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_ADDRESS = 3;
    /**
     * Each section's children are EditContactDataLayout rows. The save methods read each row's
     * edit_contact_data_edit_text field and edit_contact_dropdown_button spinner.
     */
    private LinearLayout mLayoutMobileInfo;
    private LinearLayout mLayoutEmailInfo;
    private LinearLayout mLayoutAddressInfo;
    private ImageView mContactPhoto;
    /**
     * Hidden whenever there is no picture to cover: in new-contact mode, when the contact has no
     * photo, or when the photo fails to load.
     */
    private ImageView mPhotoCover;
    /**
     * An empty name blocks addNewContact entirely, and in saveData it leaves the stored name
     * untouched.
     */
    private EditText mNameEditText;
    private RevealFrameLayout mRevealFrameLayout;
    /**
     * The contact id as a decimal string. It is used as the selection argument in every
     * ContactsContract query and is concatenated into the loader's selection.
     */
    private String mId;
    public static final String TAG = EditContactActivity.class.getSimpleName();
    private SupportAnimator mAnimator;
    private ArrayList<TextView> mViewArrayList;
    private int mCount;
    /**
     * The latest compressed JPEG, written by MyRunnable. saveContactPhoto resets it to null before
     * each new photo, and addNewContact attaches it when it is non-null.
     */
    private byte[] mDataPhoto;
    /**
     * Set by getRawId on each load. saveData and the photo-insert fallback write their rows to
     * this raw contact, and it stays null until a lookup finds a data row.
     */
    private String mRawId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_contact_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mContactPhoto = (ImageView) findViewById(R.id.edit_contact_photo);
        mPhotoCover = (ImageView) findViewById(R.id.photo_cover);
        mNameEditText = (EditText) findViewById(R.id.edit_contact_data_edit_text);
        mLayoutMobileInfo = (LinearLayout) findViewById(R.id.edit_contact_layout_mobile_info);
        mLayoutEmailInfo = (LinearLayout) findViewById(R.id.edit_contact_layout_email_info);
        mLayoutAddressInfo = (LinearLayout) findViewById(R.id.edit_contact_layout_address_info);
        mRevealFrameLayout = (RevealFrameLayout) findViewById(R.id.reveal_frame_layout);
        mContactPhoto.setOnClickListener(this);
        mViewArrayList = new ArrayList<>();
        mCount = 0;
        // getLongExtra falls back to 0 when CONTACT_ID is missing, so every start without an id
        // lands in new-contact mode.
        mId = String.valueOf(getIntent().getLongExtra(CONTACT_ID, 0));

        // New-contact mode shows the "new" title and the tappable photo, and hides the cover
        // because there is no picture yet.
        if (mId.equals("0")) {
            if (toolbar != null) {
                TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
                tv.setText(getResources().getString(R.string.activity_edit_contact_new));
            }
            mContactPhoto.setVisibility(View.VISIBLE);
            mPhotoCover.setVisibility(View.GONE);
        }

        // On recreation the LoaderManager already holds this loader, so it is only initialised on
        // first creation; onResume restarts it in either case.
        if (savedInstanceState == null) {
            getSupportLoaderManager().initLoader(LOADER_ID_CONTACTS, null, new ContactLoaderListener());
        }
        // Starts empty so that addNewContact adds no photo row until a photo has actually been
        // processed.
        mDataPhoto = null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font attributes to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting on every resume rereads the contact after returning from another screen. Each
        // result clears and rebuilds the three sections from the provider.
        getSupportLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, new ContactLoaderListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_action_apply:
                // saveData closes the screen itself once its batch succeeded, so a failed save keeps
                // the edits. A new contact closes after addNewContact, except on its empty-name
                // dialog, which keeps the screen open for the name.
                if (mId.equals("0")) {
                    addNewContact();
                } else {
                    saveData();
                }
                if (mId.equals("0") && !TextUtils.isEmpty(mNameEditText.getText().toString())) {
                    finish();
                }
                break;
            default:
                // Items not handled here fall through to the superclass, whose result is returned.
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_contact_photo:
                // The order of this array decides the dialog indices: which == 0 is the first item
                // (take a photo), and any other index opens the photo chooser.
                String[] ways = {getString(R.string.activity_edit_contact_take_photo),
                        getString(R.string.activity_edit_contact_choose_photo)};
                new AlertDialog.Builder(this).setItems(ways, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showTakePhotoFragment();
                        } else {
                            showChoosePhotoFragment();
                        }
                    }
                }).show();
                break;
        }
    }

    /**
     * A new contact's name and number as its starter gave them, or from the buddy's row.
     */
    private void fillFromStarter() {
        // Both extras default to null. A buddy lookup below can replace them.
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String number = getIntent().getStringExtra(EXTRA_NUMBER);
        long buddyId = getIntent().getLongExtra(EXTRA_BUDDY_ID, 0);
        // A buddy id of 0 means none was passed. Otherwise only the first matching row is used,
        // and its number is reformatted with a leading plus; if no row matches, the extras stand.
        if (buddyId != 0) {
            Cursor c = getContentResolver().query(DBProvider.BUDDY_URI, new String[]{"nickname", "phone_number"},
                    "_id = ?", new String[]{String.valueOf(buddyId)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                    number = FormatPhoneNumberUtil.formatPhoneNumberWithPlus(c.getString(1));
                }
                c.close();
            }
        }
        // The name is written only into an empty field, so a name the user has already typed is
        // kept.
        if (TextUtils.isEmpty(mNameEditText.getText().toString())) {
            mNameEditText.setText(name);
        }
        // The number goes into the first phone row. When the contact had no phone rows, that is
        // the trailing blank row that fillNumbers just added.
        if (number != null) {
            ((EditText) mLayoutMobileInfo.getChildAt(0).findViewById(R.id.edit_contact_data_edit_text)).setText(number);
        }
    }

    @Override
    public void onPhotoCaptured(File photo) {
        // A captured photo takes the same processing path as a chosen one.
        saveContactPhoto(photo);
    }

    @Override
    public void onBackPressed() {
        // While the camera or photo picker is showing, Back removes that fragment and leaves the
        // form open; only with no visible first fragment does it leave the screen.
        if (!getSupportFragmentManager().getFragments().isEmpty()) {
            Fragment fragment = getSupportFragmentManager().getFragments().get(0);
            if (fragment != null && fragment.isVisible()) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                return;
            }
        }
        super.onBackPressed();
    }

    private void animateViews() {
        mViewArrayList.get(mCount).setVisibility(View.VISIBLE);
        mViewArrayList.get(mCount).setAlpha(0f);
        mViewArrayList.get(mCount).animate().alpha(1f).setDuration(100).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mCount++;
                if (mCount < mViewArrayList.size()) {
                    animateViews();
                } else {
                    mCount = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void onChoosePhoto(File photo) {
        saveContactPhoto(photo);
    }

    @Override
    public void onChooseAssetPhoto(String photo) {

    }

    /**
     * Queries the app's contact row for the photo and name, then rebuilds the three sections from
     * ContactsContract when the result arrives.
     */
    private class ContactLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri contentUri = DBProvider.LOCAL_PLUS_BUDDY_CONTACT_URI;
            // Columns prefixed local_contact_ are preferred; the unprefixed nickname and photo_uri
            // are the fallbacks used when the local values are empty.
            String[] projection = new String[]{
                    "_id",
                    "local_contact_nickname",
                    "local_contact_color",
                    "local_contact_initials",
                    "local_contact_id",
                    "local_contact_photo_uri",
                    "nickname",
                    "photo_uri"};
            // The id is embedded in the selection text, so no selection arguments are passed.
            String selection = "local_contacts.local_contact_id" + "=" + mId;
            String sortOrder = "local_contact_nickname";
            return new CursorLoader(EditContactActivity.this, contentUri, projection, selection, null, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Only the first row is used; moveToFirst fails exactly when the cursor is empty,
            // which the zero-count branch below handles.
            if (data.moveToFirst()) {
                String localContactPhotoUri = data.getString(data.getColumnIndex("local_contact_photo_uri"));
                String buddyPhotoUri = data.getString(data.getColumnIndex("photo_uri"));
                // The local photo wins; the buddy photo is used only when the local one is null or
                // empty.
                String photoUri = TextUtils.isEmpty(localContactPhotoUri) ? buddyPhotoUri : localContactPhotoUri;
                final int color = data.getInt(data.getColumnIndex("local_contact_color"));
                if (!TextUtils.isEmpty(photoUri)) {
                    // Any URI containing "http" anywhere goes through the app's configured Picasso
                    // with a fallback; everything else is loaded directly, scaled to fit and
                    // center-cropped.
                    if (photoUri.contains("http")) {
                        try {
                            Picasso picasso = AvatarDisplayUtils.getPicasso(EditContactActivity.this);
                            picasso.load(photoUri).into(mContactPhoto, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    mContactPhoto.setBackgroundColor(color);
                                    mPhotoCover.setVisibility(View.GONE);
                                    mContactPhoto.setImageDrawable(ContextCompat.getDrawable(EditContactActivity.this, R.drawable.stub_avatar));
                                }
                            });
                        } catch (Exception ignored) {
                            mContactPhoto.setBackgroundColor(color);
                            mPhotoCover.setVisibility(View.GONE);
                            mContactPhoto.setImageDrawable(ContextCompat.getDrawable(EditContactActivity.this, R.drawable.stub_avatar));
                        }
                    } else {
                        Picasso.with(EditContactActivity.this).load(photoUri).fit().centerCrop().into(mContactPhoto);
                    }
                } else {
                    // No photo at all: the contact's color fills the background and the cover is
                    // hidden.
                    mContactPhoto.setBackgroundColor(color);
                    mPhotoCover.setVisibility(View.GONE);
                }
                mContactPhoto.setVisibility(View.VISIBLE);

                // The loader runs again on every resume, so the sections are emptied first;
                // otherwise each load would append a second copy of every row.
                mLayoutMobileInfo.removeAllViews();
                mLayoutAddressInfo.removeAllViews();
                mLayoutEmailInfo.removeAllViews();

                String localContactName = data.getString(data.getColumnIndex("local_contact_nickname"));
                String buddyContactName = data.getString(data.getColumnIndex("nickname"));
                // Same preference as the photo: the local nickname, falling back to the buddy
                // nickname when it is empty.
                String contactName = TextUtils.isEmpty(localContactName) ? buddyContactName : localContactName;
                mNameEditText.setText(contactName);

                // getRawId runs on every load so that saveData and the photo fallback insert have
                // a current raw contact id.
                getRawId();
                fillNumbers();
                fillEmail();
                fillAddress();
            }
            // Runs only when the app has no row for this id, for example in new-contact mode. It
            // still builds the sections from ContactsContract and then applies the starter data.
            if (data.getCount() == 0) {
                mLayoutMobileInfo.removeAllViews();
                mLayoutAddressInfo.removeAllViews();
                mLayoutEmailInfo.removeAllViews();

                getRawId();
                fillNumbers();
                fillEmail();
                fillAddress();
                // Runs last because it writes into the first phone row, which has to exist by
                // then.
                fillFromStarter();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Length of the hypotenuse, sqrt(a² + b²), computed in double and narrowed to float; for
     * example (3, 4) gives 5.0.
     */
    static float hypo(int a, int b) {
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    /**
     * Scans every data row of the contact and keeps the raw contact id of the last one. With no
     * rows, mRawId keeps its previous value.
     */
    private void getRawId() {
        String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID};
        ContentResolver cr = getContentResolver();
        Cursor dataCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Data.CONTACT_ID +
                " = ?", new String[]{mId}, null);

        if (dataCursor != null) {
            while (dataCursor.moveToNext()) {
                mRawId = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            }
            dataCursor.close();
        }
    }

    /**
     * Adds one row per stored phone number, built with the number's type label and its cursor
     * position. A blank row is then appended so there is always a place to type a new number.
     */
    private void fillNumbers() {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.RAW_CONTACT_ID};
        ContentResolver cr = getContentResolver();
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{mId}, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                ArrayList<String> phoneNumberTypes = getPhoneTypes();
                // Converts the stored type code back into the same label text that getPhoneTypes
                // offers, so the save methods can map it back to a code.
                String mobileType = getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(
                        phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
                String mobilePhone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                mobilePhone = FormatPhoneNumberUtil.getFormattedNumber(mobilePhone);
                // The row index passed is the cursor position: 0 for the first number, 1 for the
                // second, and so on.
                mLayoutMobileInfo.addView(new EditContactDataLayout(this, mobilePhone, mobileType, phoneNumberTypes, phoneCursor.getPosition(), EditContactActivity.TYPE_PHONE, new OnDeleteClickListener(), new OnTextAddListener()));
                Log.w(TAG, "@@@@@ = " + mobilePhone);
            }
            ArrayList<String> phoneNumberTypes = getPhoneTypes();
            // The trailing blank row gets count + 1 as its index; with two stored numbers that is
            // 3.
            mLayoutMobileInfo.addView(new EditContactDataLayout(this, null, null, phoneNumberTypes, phoneCursor.getCount() + 1, EditContactActivity.TYPE_PHONE, new OnDeleteClickListener(), new OnTextAddListener()));
            phoneCursor.close();
        }
    }

    /**
     * Same pattern as fillNumbers. The spinner options come from the system emailAddressTypes
     * array, while the preset label comes from Email.getTypeLabelResource.
     */
    private void fillEmail() {
        String[] projectionEmail = new String[]{ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.DATA};
        ContentResolver cr = getContentResolver();
        Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projectionEmail,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{mId}, null);
        if (emailCur != null) {
            while (emailCur.moveToNext()) {
                // A new list is built for every row, so no two rows share one options list.
                ArrayList<String> emailTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.emailAddressTypes)));
                String emailType = getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(
                        emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))));
                String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                mLayoutEmailInfo.addView(new EditContactDataLayout(this, email, emailType, emailTypes, emailCur.getPosition(), EditContactActivity.TYPE_EMAIL, new OnDeleteClickListener(), new OnTextAddListener()));
            }
            ArrayList<String> emailTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.emailAddressTypes)));
            mLayoutEmailInfo.addView(new EditContactDataLayout(this, null, null, emailTypes, emailCur.getCount() + 1, EditContactActivity.TYPE_EMAIL, new OnDeleteClickListener(), new OnTextAddListener()));
            emailCur.close();
        }
    }

    /**
     * Same pattern as fillEmail, using postal address types. Rows are ordered by their type code.
     */
    private void fillAddress() {
        String[] projectionAddress = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS};
        ContentResolver cr = getContentResolver();
        Cursor addressCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                projectionAddress,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID +
                        " = ?", new String[]{mId}, ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        if (addressCur != null) {
            while (addressCur.moveToNext()) {
                ArrayList<String> addressesTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.postalAddressTypes)));
                String addressType = getString(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(
                        addressCur.getInt(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))));
                String address = addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                Log.w(TAG, "address = " + address + " type = " + addressType);
                mLayoutAddressInfo.addView(new EditContactDataLayout(this, address, addressType, addressesTypes, addressCur.getPosition(), EditContactActivity.TYPE_ADDRESS, new OnDeleteClickListener(), new OnTextAddListener()));
            }
            ArrayList<String> addressesTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.postalAddressTypes)));
            mLayoutAddressInfo.addView(new EditContactDataLayout(this, null, null, addressesTypes, addressCur.getCount() + 1, EditContactActivity.TYPE_ADDRESS, new OnDeleteClickListener(), new OnTextAddListener()));
            addressCur.close();
        }
    }

    /**
     * Rewrites the contact by deleting every data row of each kind on mRawId and reinserting one
     * row per non-empty field, all in a single applyBatch. For a new name, two numbers, one email
     * and no address the batch holds 8 operations: 2 for the name, 3 for phones, 2 for email and 1
     * address delete. Photos are not part of this batch.
     */
    private void saveData() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String[] selection;
        ContentProviderOperation.Builder builder;

        selection = new String[]{mRawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        // An empty name field skips both the delete and the insert, so clearing the field keeps
        // the old stored name.
        if (!TextUtils.isEmpty(mNameEditText.getText().toString())) {
            Log.w(TAG, "Name = " + mNameEditText.getText().toString());
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, selection)
                    .build());
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawId);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mNameEditText.getText().toString());
            ops.add(builder.build());
        }
        /// Creating numbers
        selection = new String[]{mRawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        // Every existing phone row is deleted before the rows from the screen are reinserted, so
        // numbers removed from the screen disappear from the contact.
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, selection)
                .build());
        // The loop includes the trailing blank row; it is skipped by the empty-text check below.
        for (int i = 0; i < mLayoutMobileInfo.getChildCount(); i++) {
            View child = mLayoutMobileInfo.getChildAt(i);
            MaterialSpinner spinner = (MaterialSpinner) child.findViewById(R.id.edit_contact_dropdown_button);
            EditText editText = (EditText) child.findViewById(R.id.edit_contact_data_edit_text);
            String type = spinner.getSelectedItem().toString();
            String number = editText.getText().toString();
            ArrayList<String> phoneNumberTypes = getPhoneTypes();
            // A label's position in getPhoneTypes plus one is its type code. The label at index 1
            // gives "2", because that list holds type 2's label there; a label not in the list
            // gives indexOf -1 and so "0".
            String recordType = String.valueOf(phoneNumberTypes.indexOf(type) + 1);
            Log.w(TAG, "type = " + type + " recordType = " + recordType);
            if (!TextUtils.isEmpty(number)) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawId);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(phoneNumberTypes.indexOf(type) + 1));
                ops.add(builder.build());
            }
        }
        ///Creating emails
        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        selection = new String[]{mRawId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};

        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, selection)
                .build());
        for (int i = 0; i < mLayoutEmailInfo.getChildCount(); i++) {
            View child = mLayoutEmailInfo.getChildAt(i);
            MaterialSpinner spinner = (MaterialSpinner) child.findViewById(R.id.edit_contact_dropdown_button);
            EditText editText = (EditText) child.findViewById(R.id.edit_contact_data_edit_text);
            String type = spinner.getSelectedItem().toString();
            String address = editText.getText().toString();
            // The stored type is the label's position in the system emailAddressTypes array plus
            // one.
            ArrayList<String> phoneEmailTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.emailAddressTypes)));
            if (!TextUtils.isEmpty(address)) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawId);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
                builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(phoneEmailTypes.indexOf(type) + 1));
                ops.add(builder.build());
            }
        }

        ///Creating addresses
        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        selection = new String[]{mRawId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, selection)
                .build());
        for (int i = 0; i < mLayoutAddressInfo.getChildCount(); i++) {
            View child = mLayoutAddressInfo.getChildAt(i);
            MaterialSpinner spinner = (MaterialSpinner) child.findViewById(R.id.edit_contact_dropdown_button);
            EditText editText = (EditText) child.findViewById(R.id.edit_contact_data_edit_text);
            String type = spinner.getSelectedItem().toString();
            String address = editText.getText().toString();
            // The stored type is the label's position in the system postalAddressTypes array plus
            // one.
            ArrayList<String> phoneAddressesTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.postalAddressTypes)));
            if (!TextUtils.isEmpty(address)) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, mRawId);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(phoneAddressesTypes.indexOf(type) + 1));
                ops.add(builder.build());

            }
        }
        try {
            // The sync request runs only when the batch did not throw.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ServiceHelper.getInstance().syncBook(true);
            // Closes the screen on success. On failure the exception is only logged, and the
            // screen stays open with the edits.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Builds one batch that creates a raw contact and adds its name, numbers, emails, addresses
     * and photo, then applies it. Nothing is written when the name is empty.
     */
    private void addNewContact() {

        ArrayList<ContentProviderOperation> ops =
                new ArrayList<>();

        // Begin building insert operation
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        // Null account type and name create a raw contact that is not tied to any account.
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
        ops.add(builder.build());

        // With an empty name, only the error dialog is shown and the raw-contact insert prepared
        // above is never applied.
        if (!TextUtils.isEmpty(mNameEditText.getText().toString())) {
            Log.w(TAG, "Name = " + mNameEditText.getText().toString());
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            // The back-reference fills RAW_CONTACT_ID with the id returned by operation 0, the raw
            // contact insert, so that insert must stay first in the list.
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mNameEditText.getText().toString());
            ops.add(builder.build());

            /// Creating numbers
            for (int i = 0; i < mLayoutMobileInfo.getChildCount(); i++) {
                View child = mLayoutMobileInfo.getChildAt(i);
                MaterialSpinner spinner = (MaterialSpinner) child.findViewById(R.id.edit_contact_dropdown_button);
                EditText editText = (EditText) child.findViewById(R.id.edit_contact_data_edit_text);
                String type = spinner.getSelectedItem().toString();
                String number = editText.getText().toString();
                // Same label-to-code mapping as saveData: position in getPhoneTypes plus one.
                ArrayList<String> phoneNumberTypes = getPhoneTypes();
                String recordType = String.valueOf(phoneNumberTypes.indexOf(type) + 1);
                Log.w(TAG, "type = " + type + " recordType = " + recordType);
                if (!TextUtils.isEmpty(number)) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    builder.withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(phoneNumberTypes.indexOf(type) + 1));
                    ops.add(builder.build());
                }
            }

            ///Creating emails
            for (int i = 0; i < mLayoutEmailInfo.getChildCount(); i++) {
                View child = mLayoutEmailInfo.getChildAt(i);
                MaterialSpinner spinner = (MaterialSpinner) child.findViewById(R.id.edit_contact_dropdown_button);
                EditText editText = (EditText) child.findViewById(R.id.edit_contact_data_edit_text);
                String type = spinner.getSelectedItem().toString();
                String address = editText.getText().toString();
                ArrayList<String> phoneEmailTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.emailAddressTypes)));
                if (!TextUtils.isEmpty(address)) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    builder.withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(phoneEmailTypes.indexOf(type) + 1));
                    ops.add(builder.build());
                }
            }

            ///Creating addresses
            for (int i = 0; i < mLayoutAddressInfo.getChildCount(); i++) {
                View child = mLayoutAddressInfo.getChildAt(i);
                MaterialSpinner spinner = (MaterialSpinner) child.findViewById(R.id.edit_contact_dropdown_button);
                EditText editText = (EditText) child.findViewById(R.id.edit_contact_data_edit_text);
                String type = spinner.getSelectedItem().toString();
                String address = editText.getText().toString();
                ArrayList<String> phoneAddressesTypes = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.postalAddressTypes)));
                if (!TextUtils.isEmpty(address)) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    builder.withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address);
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(phoneAddressesTypes.indexOf(type) + 1));
                    ops.add(builder.build());
                }
            }
            // Present only if a photo was processed after the screen opened; mDataPhoto is null
            // otherwise.
            if (mDataPhoto != null) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, mDataPhoto);
                ops.add(builder.build());
            }

            // A failed batch returns before the toast and the sync request.
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "Exception: " + e.getMessage());
                return;
            }
            ToastUtils.showToast(this, "Contact saved", Toast.LENGTH_SHORT);
            // Requests a phone-book sync after the new contact is written.
            ServiceHelper.getInstance().syncBook(true);
        } else {
            ToastUtils.showDialog(EditContactActivity.this, R.string.activity_edit_contact_empty_name_error);
        }
    }

    /**
     * Slides the row left by the full screen width over 500 ms. Only when the animation ends is
     * that row removed from its section, wherever earlier deletions have moved it by then. Any
     * type other than TYPE_PHONE or TYPE_EMAIL is treated as an address.
     */
    private class OnDeleteClickListener implements EditContactDataLayout.OnDeleteClick {

        @Override
        public void onDeleteClick(final int pos, final int type) {
            switch (type) {
                case TYPE_PHONE:
                    // pos is resolved to a view once, at click time; the animation-end callback
                    // then removes that view by reference.
                    final LinearLayout layout = (LinearLayout) mLayoutMobileInfo.getChildAt(pos);
                    // A negative translation of one full screen width moves the row off the left
                    // edge. AnticipateInterpolator first pulls it slightly right before it
                    // accelerates away.
                    layout.animate().translationX(-ScreenInfoManager.getInstance().getScreenWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mLayoutMobileInfo.removeView(layout);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).setInterpolator(new AnticipateInterpolator()).start();
                    break;

                case TYPE_EMAIL:
                    // Same slide-and-remove as the phone case, applied to the email section.
                    final LinearLayout layoutEmail = (LinearLayout) mLayoutEmailInfo.getChildAt(pos);
                    layoutEmail.animate().translationX(-ScreenInfoManager.getInstance().getScreenWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mLayoutEmailInfo.removeView(layoutEmail);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).setInterpolator(new AnticipateInterpolator()).start();
                    break;

                default:
                    // Same slide-and-remove, applied to the address section.
                    final LinearLayout layoutAddress = (LinearLayout) mLayoutAddressInfo.getChildAt(pos);
                    layoutAddress.animate().translationX(-ScreenInfoManager.getInstance().getScreenWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mLayoutAddressInfo.removeView(layoutAddress);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).setInterpolator(new AnticipateInterpolator()).start();
                    break;
            }
        }
    }


    /**
     * Every row gets its own instance; only onTextChanged does any work.
     */
    private class OnTextAddListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Runs on every edit in any row and rebalances all three sections, not just the one being
         * typed in. When every row in a section is filled, a blank row is appended. When at least
         * two rows are empty, the last child is removed if it is one of them. For example, with 3
         * rows and only the first filled, 1 <= 3 - 2, so the last row goes.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int pos;
            int counter = 0;
            // Counts the rows whose text is non-empty, using the length at the moment of the edit.
            for (pos = 0; pos < mLayoutMobileInfo.getChildCount(); pos++) {
                EditText editText = (EditText) (mLayoutMobileInfo.getChildAt(pos)).findViewById(R.id.edit_contact_data_edit_text);
                if (editText.getText().toString().length() > 0) {
                    counter++;
                }
            }
            // All rows filled: a blank row is appended, for example a third row after two filled
            // ones. It gets index 1000000 and its own delete and text listeners.
            if (counter == mLayoutMobileInfo.getChildCount()) {
                Log.w(TAG, "ADD IT!");
                mLayoutMobileInfo.addView(new EditContactDataLayout(EditContactActivity.this, null, null, getPhoneTypes(), 1000000, TYPE_PHONE, new OnDeleteClickListener(), new OnTextAddListener()));
            }
            // The first condition implies at least two children, so isLastRowEmpty never sees an
            // empty section. At most one row is removed per edit.
            if (counter <= mLayoutMobileInfo.getChildCount() - 2 && isLastRowEmpty(mLayoutMobileInfo)) {
                mLayoutMobileInfo.removeViewAt(mLayoutMobileInfo.getChildCount() - 1);
            }
            counter = 0;

            for (pos = 0; pos < mLayoutEmailInfo.getChildCount(); pos++) {
                EditText editText = (EditText) (mLayoutEmailInfo.getChildAt(pos)).findViewById(R.id.edit_contact_data_edit_text);
                if (editText.getText().toString().length() > 0) {
                    counter++;
                }
            }
            // Same rebalance for the email section, whose new rows take the system email type
            // labels.
            if (counter == mLayoutEmailInfo.getChildCount()) {
                Log.w(TAG, "ADD IT!");
                ArrayList<String> array = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.emailAddressTypes)));
                mLayoutEmailInfo.addView(new EditContactDataLayout(EditContactActivity.this, null, null, array, 1000000, TYPE_EMAIL, new OnDeleteClickListener(), new OnTextAddListener()));
            }
            if (counter <= mLayoutEmailInfo.getChildCount() - 2 && isLastRowEmpty(mLayoutEmailInfo)) {
                mLayoutEmailInfo.removeViewAt(mLayoutEmailInfo.getChildCount() - 1);
            }
            counter = 0;

            for (pos = 0; pos < mLayoutAddressInfo.getChildCount(); pos++) {
                EditText editText = (EditText) (mLayoutAddressInfo.getChildAt(pos)).findViewById(R.id.edit_contact_data_edit_text);
                if (editText.getText().toString().length() > 0) {
                    counter++;
                }
            }
            // Same rebalance for the address section, whose new rows take the system postal type
            // labels.
            if (counter == mLayoutAddressInfo.getChildCount()) {
                Log.w(TAG, "ADD IT!");
                ArrayList<String> array = new ArrayList<>(Arrays.asList(Resources.getSystem().getStringArray(android.R.array.postalAddressTypes)));
                mLayoutAddressInfo.addView(new EditContactDataLayout(EditContactActivity.this, null, null, array, 1000000, TYPE_ADDRESS, new OnDeleteClickListener(), new OnTextAddListener()));
            }
            if (counter <= mLayoutAddressInfo.getChildCount() - 2 && isLastRowEmpty(mLayoutAddressInfo)) {
                mLayoutAddressInfo.removeViewAt(mLayoutAddressInfo.getChildCount() - 1);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The section must have at least one child, because getChildAt(-1) returns null and the field
     * lookup would then throw.
     */
    private static boolean isLastRowEmpty(LinearLayout section) {
        View last = section.getChildAt(section.getChildCount() - 1);
        return ((EditText) last.findViewById(R.id.edit_contact_data_edit_text)).length() == 0;
    }

    /**
     * Labels for phone types 1 through 19, 19 entries in all. Index i - 1 holds the label for type
     * i, which is why the save methods add one to indexOf.
     */
    private ArrayList<String> getPhoneTypes() {
        ArrayList<String> types = new ArrayList<>();
        for (int i = 1; i < 20; i++) {
            types.add(getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(i)));
        }
        return types;
    }

    /**
     * Reuses the camera fragment already registered under its tag, or creates one. The captured
     * file comes back through onPhotoCaptured.
     */
    private void showTakePhotoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CameraFragment.TAG);
        if (fragment == null) {
            fragment = CameraFragment.newInstance(true);
        }
        // When the fragment is already on screen, no transaction is committed, so tapping again
        // does not replace it with itself.
        if (!fragment.isVisible()) {
            fm.beginTransaction()
                    .replace(R.id.edit_contact_fragment_container, fragment, CameraFragment.TAG)
                    .commit();
        }
    }

    /**
     * Same reuse-or-create pattern for the photo chooser; the chosen file arrives through
     * onChoosePhoto.
     */
    private void showChoosePhotoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PhotosFragment.TAG);
        if (fragment == null) {
            fragment = PhotosFragment.newInstance(true);
        }
        if (!fragment.isVisible()) {
            fm.beginTransaction()
                    .replace(R.id.edit_contact_fragment_container, fragment, PhotosFragment.TAG)
                    .commit();
        }
    }

    /**
     * Compresses the file into mDataPhoto, then either previews it (new contact) or writes it to
     * the stored contact. A null file is ignored.
     */
    private void saveContactPhoto(File photo) {
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<>();

        if (photo != null) {
            // If decoding or compressing throws, mDataPhoto stays null, so addNewContact adds no
            // photo and the update below is never reached.
            mDataPhoto = null;
            try {
                MyRunnable myRunnable = new MyRunnable(photo);

                // Compresses the photo synchronously on the calling thread
                myRunnable.run();

                // For a new contact the photo is only previewed; the bytes wait in mDataPhoto
                // until addNewContact runs.
                if (mId.equals("0")) {
                    Picasso.with(this).load("file://" + photo.getPath()).into(mContactPhoto);
                } else {
                    // The update selects photo rows by contact id, while the fallback insert below
                    // targets mRawId.
                    String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] params = new String[]{mId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
                    // An update only changes photo rows that already exist for the contact; when
                    // there are none, a photo row is added to its raw contact.
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(where, params)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, mDataPhoto)
                            .build());
                    try {
                        // count is the number of rows changed by the batch's only operation, the
                        // update.
                        if (getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].count == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, mRawId);
                            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                            cv.put(ContactsContract.CommonDataKinds.Photo.PHOTO, mDataPhoto);
                            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "Exception: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the EXIF rotation values 90, 180 and 270 to that many degrees of rotation; every other
     * value uses 0. Returns null if building the rotated bitmap runs out of memory.
     */
    private Bitmap rotateImage(Bitmap src, int exifOrientation) {
        int angle;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;

            default:
                angle = 0;
                break;
        }
        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return rotatedBitmap;
    }

    /**
     * saveContactPhoto calls run directly, so this work happens on the calling thread. Its only
     * output is the mDataPhoto field.
     */
    private class MyRunnable implements Runnable {
        private File file;

        public MyRunnable(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            // Decodes the file at full size without sampling.
            Bitmap avatar = BitmapFactory.decodeFile(file.getPath());
            int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;

            try {
                ExifInterface exifInterface = new ExifInterface(file.getPath());

                // A missing orientation tag gives the default ORIENTATION_UNDEFINED. If reading
                // the file throws IOException, the value also stays undefined.
                exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any defined value, including ORIENTATION_NORMAL, goes through rotateImage, which
            // applies 0 degrees to values other than 90, 180 and 270.
            if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                avatar = rotateImage(avatar, exifOrientation);
            }
            int quality = 100;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            avatar.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            mDataPhoto = bos.toByteArray();
            // Each pass recompresses the original bitmap 5 quality points lower and stops at the
            // first result that fits. For example, 1.3 MB at quality 100 is retried at 95, then
            // 90, and so on.
            while (mDataPhoto.length > FILE_MAX_SIZE) {
                mDataPhoto = null;
                bos = new ByteArrayOutputStream();
                quality -= 5;
                avatar.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                mDataPhoto = bos.toByteArray();
            }
        }
    }
}
