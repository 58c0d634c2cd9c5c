/*
 * Collects the registration form and hands it to RegisterNewUserPresenterImpl, which reads the
 * fields back through the RegisterNewUserView getters and drives the progress view, the button
 * state and the toasts. Each photo tile opens a system picker, and the chosen image is copied into
 * the cache directory and shown in its tile. The register button reaches the presenter only once a
 * passport photo copy exists. A returned number restarts the app's task on RegistrationActivity's
 * code screen.
 */
package ru.torronor.torronor.presentation.reg_new_user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.torronor.torronor.R;
import ru.torronor.torronor.presentation.registration.RegistrationActivity;
import ru.torronor.torronor.utils.ToastUtils;
import ru.torronor.sip.utils.Log;

/**
 * The new user's form for the registration server: name, e-mail, contact phone, passport and
 * date of birth (dd.MM.yyyy), a photo of the passport and optionally one of the
 * registration-address page. The presenter sends it and waits for the new number, which then
 * goes to the code screen.
 */
public class RegisterNewUserActivity extends AppCompatActivity implements RegisterNewUserView, View.OnClickListener {
    private static final String TAG = RegisterNewUserActivity.class.getSimpleName();

    /**
     * These request codes tell onActivityResult which tile the picked image belongs to.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_PHOTO_PROPISKA = 2;

    private RegisterNewUserPresenter mPresenter;

    private EditText mFam;
    private EditText mName;
    private EditText mPatronymic;
    private EditText mEmail;
    private EditText mPhone;
    private EditText mPassportId;
    private Spinner mPassportType;
    private EditText mDateOfBirth;
    private ImageView mPhoto;
    private ImageView mPhotoPropiska;
    private Button mRegButton;
    private View mProgress;

    /**
     * Cache copies of the picked images: null until a pick succeeds, and null again after a failed
     * copy.
     */
    private File mFileToSend;
    private File mFileToSendPropiska;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFam = (EditText) findViewById(R.id.reg_new_user_fam);
        mName = (EditText) findViewById(R.id.reg_new_user_name);
        mPatronymic = (EditText) findViewById(R.id.reg_new_user_patronymic);
        mEmail = (EditText) findViewById(R.id.reg_new_user_email);
        mPhone = (EditText) findViewById(R.id.reg_new_user_phone);
        mPassportId = (EditText) findViewById(R.id.reg_new_user_passport_id);
        mPassportType = (Spinner) findViewById(R.id.reg_new_user_passport_type);
        mDateOfBirth = (EditText) findViewById(R.id.reg_new_user_date_of_birth);
        mPhoto = (ImageView) findViewById(R.id.reg_new_user_photo);
        mPhotoPropiska = (ImageView) findViewById(R.id.reg_new_user_photo_propiska);
        mRegButton = (Button) findViewById(R.id.reg_new_user_button);
        mProgress = findViewById(R.id.reg_new_user_progress);

        // Spinner entries come from the reg_new_user_passport_types array, so the position that
        // getPassportType returns follows that array's order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.reg_new_user_passport_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPassportType.setAdapter(adapter);

        mPhoto.setOnClickListener(this);
        mPhotoPropiska.setOnClickListener(this);
        mRegButton.setOnClickListener(this);

        // The presenter is created after every view is bound, so any view method it calls finds
        // the views ready.
        mPresenter = new RegisterNewUserPresenterImpl(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_new_user_photo:
                pickPhoto(REQUEST_PHOTO);
                break;
            case R.id.reg_new_user_photo_propiska:
                pickPhoto(REQUEST_PHOTO_PROPISKA);
                break;
            case R.id.reg_new_user_button:
                // the passport photo is required
                if (mFileToSend == null) {
                    // A failed copy also leaves mFileToSend null, so this toast covers both an
                    // unpicked photo and an unreadable one.
                    showToast(getString(R.string.reg_new_user_no_photo));
                } else {
                    mPresenter.onRegClick();
                }
                break;
        }
    }

    private void pickPhoto(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI returns early and keeps any earlier photo and
        // its copy.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == REQUEST_PHOTO) {
            // Because the file names are fixed, a new pick overwrites the earlier copy for the
            // same tile, and the two tiles never share a file.
            mFileToSend = copyToCache(data.getData(), "passport.jpg");
            // Picasso loads the picked URI itself rather than the copy, scaling the image to the
            // tile and cropping it to fill the tile.
            Picasso.with(this).load(data.getData()).fit().centerCrop().into(mPhoto);
        } else if (requestCode == REQUEST_PHOTO_PROPISKA) {
            mFileToSendPropiska = copyToCache(data.getData(), "propiska.jpg");
            Picasso.with(this).load(data.getData()).fit().centerCrop().into(mPhotoPropiska);
        }
    }

    // the presenter re-encodes the file in place, so it gets a copy of the picked image
    private File copyToCache(Uri uri, String name) {
        // The copy goes into the app's private cache directory, which the system may clear when
        // storage runs low.
        File file = new File(getCacheDir(), name);
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                // The loop copies 4 KB at a time until read returns -1, so an image of any size is
                // copied without being held in memory whole.
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The finally block closes both streams even when a read or write throws, and the
                // exception then reaches the catch below.
                in.close();
                out.close();
            }
            return file;
        } catch (IOException e) {
            Log.w(TAG, "Can't copy " + uri, e);
            // Null tells the caller the copy failed; the field that receives it then reads as no
            // photo.
            return null;
        }
    }

    @Override
    public String getFam() {
        // Each text getter returns the field's current text without surrounding whitespace, so a
        // field holding only spaces comes back empty.
        return mFam.getText().toString().trim();
    }

    @Override
    public String getName() {
        return mName.getText().toString().trim();
    }

    @Override
    public String getPatronymic() {
        return mPatronymic.getText().toString().trim();
    }

    @Override
    public String getEmail() {
        return mEmail.getText().toString().trim();
    }

    @Override
    public String getPhone() {
        return mPhone.getText().toString().trim();
    }

    @Override
    public String getPassportId() {
        return mPassportId.getText().toString().trim();
    }

    @Override
    public int getPassportType() {
        // Returns the zero-based position of the selected spinner entry, not its text.
        return mPassportType.getSelectedItemPosition();
    }

    @Override
    public String getDateOfBirth() {
        return mDateOfBirth.getText().toString().trim();
    }

    @Override
    public File getFileToSend() {
        return mFileToSend;
    }

    @Override
    public File getFileToSendPropiska() {
        return mFileToSendPropiska;
    }

    @Override
    public void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void setBtnRegDisable() {
        mRegButton.setEnabled(false);
    }

    @Override
    public void setBtnRegEnable() {
        mRegButton.setEnabled(true);
    }

    @Override
    public void showToast(String text) {
        ToastUtils.showToast(this, text, Toast.LENGTH_LONG);
    }

    /**
     * The number is assigned: registration goes on on the code screen with it, as after the SIP
     * server's redirect.
     */
    @Override
    public void startCongratulationsActivity(String newNumber) {
        Log.i(TAG, "New number " + newNumber);
        Intent intent = new Intent(this, RegistrationActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from the code screen cannot
        // return to this form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(RegistrationActivity.SHOW_CODE_FRAGMENT, true);
        intent.putExtra(RegistrationActivity.EXTRA_NEW_NUMBER, newNumber);
        startActivity(intent);
        finish();
    }
}
