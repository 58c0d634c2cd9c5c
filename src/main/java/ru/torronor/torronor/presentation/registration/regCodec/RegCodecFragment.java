/*
 * Runs the verification-code step of registration. It shows the phone number held by the host
 * activity and takes the code the user types, submitting it by itself once the field holds exactly
 * four characters, or when the toolbar item is tapped. Each submit hides the keyboard, checks
 * through the inner Validator that the field is not empty, and then hands the text to
 * RegistrationActivity.onCodecEnter. Between onResume and onPause the fragment is registered with
 * the activity as its OptionMenuLocker, so the activity can enable or disable the submit item.
 * Links on the screen resend the code, reopen phone entry through a yes/no dialog, or open the
 * dialer.
 */
package ru.torronor.torronor.presentation.registration.regCodec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.torronor.torronor.R;
import ru.torronor.torronor.helpers.AbsValidator;
import ru.torronor.torronor.interfaces.OptionMenuLocker;
import ru.torronor.torronor.presentation.registration.RegistrationActivity;
import ru.torronor.sip.utils.Log;

/**
 * Fragment enapsulate code entering widget and
 * give interface for catching code
 */
public class RegCodecFragment extends Fragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener, OptionMenuLocker {

    public static final String TAG = RegCodecFragment.class.getSimpleName();

    private EditText mCodeEditBox;
    private RegistrationActivity mParentActivity;
    /**
     * The Validator reads mCodeEditBox, so validate() can only run after onCreateView has assigned
     * the field.
     */
    private Validator mValidator = new Validator();
    private TextView phoneNumber;
    /**
     * Set in setToolbar and null before then, which is why lockMenu and unlockMenu check it.
     */
    private MenuItem mMenuItem;


    /**
     * Any host other than RegistrationActivity fails here with a ClassCastException, so every
     * later call on mParentActivity assumes that host.
     */
    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        try {
            mParentActivity = (RegistrationActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent Activity must implement CodecEnterListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.activity_enter_code, container, false);

        // Keep the soft keyboard shown while entering the code
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.registration_toolbar);
        if (toolbar != null) {
            TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
            tv.setText(getResources().getString(R.string.fragment_enter_phone_title));
        }
        setToolbar(toolbar);
        view.findViewById(R.id.wrong_number).setOnClickListener(this);
        view.findViewById(R.id.resend_code).setOnClickListener(this);
        view.findViewById(R.id.tech_call).setOnClickListener(this);

        mCodeEditBox = (EditText) view.findViewById(R.id.edit_code_text);

        // Only onTextChanged does work; the two other callbacks are required by TextWatcher and
        // left empty.
        mCodeEditBox.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses an exact match: typing the fourth digit of "1234" submits, but pasting five
                // characters into an empty field goes from 0 to 5 and never hits 4, so the menu
                // item is the only way to submit it.
                if (s.length() == 4) {
                    fireOnCodecEnterListener();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

        mCodeEditBox.requestFocus();

        phoneNumber = (TextView) view.findViewById(R.id.verification_phone);
        // Reads the number from the host, which works only because onAttach has already stored
        // mParentActivity.
        phoneNumber.setText(mParentActivity.getPhoneNumber());

        return view;
    }

    /**
     * Focus comes before showSoftInput so the keyboard opens for the code field; then the fragment
     * registers as the menu locker until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mCodeEditBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCodeEditBox, InputMethodManager.SHOW_IMPLICIT);
        mParentActivity.setMenuLocker(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the menu locker registration made in onResume.
        mParentActivity.setMenuLocker(null);
    }

    /**
     * Needs a non-null toolbar; it binds clicks, inflates the code menu and keeps the submit item
     * for lockMenu and unlockMenu.
     */
    private void setToolbar(Toolbar toolbar) {
        //On menu click
        toolbar.setOnMenuItemClickListener(this);
        // Inflate a menu to be displayed in the toolbar
        toolbar.inflateMenu(R.menu.menu_enter_code);
        //Search menu item by id
        mMenuItem = toolbar.getMenu().findItem(R.id.action_set_code);
    }

    /**
     * Shared by the auto-submit watcher and the toolbar item. It hides the keyboard before
     * validating, so the keyboard closes even when the field is empty and nothing is sent.
     */
    private void fireOnCodecEnterListener() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCodeEditBox.getWindowToken(), 0);
        Log.d(TAG, "fireOnCodecEnterListener");
        if (mValidator.validate()) {
            Log.d(TAG, "codec valid");
            if (mParentActivity != null)
                mParentActivity.onCodecEnter(mCodeEditBox.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wrong_number:
                showWrongNumberDialog();
                break;
            case R.id.resend_code:
                // Resends by sending the stored phone number back through the same onPhoneEnter
                // path as the first entry, and only then sets the resend flag on the activity.
                mParentActivity.onPhoneEnter(mParentActivity.getPhoneNumber());
                mParentActivity.setIsResendCodeClicked(true);
                break;
            case R.id.tech_call:
                makeCall();
                break;
        }
    }

    private void makeCall() {
        try {
            // ACTION_DIAL opens the dialer with the support number filled in and does not place
            // the call itself.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + getString(R.string.tech_number)));
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "makeCall failed");
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the submit item, so other menu items are left to other handlers.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_set_code:
                fireOnCodecEnterListener();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void lockMenu() {
        Log.d(TAG, "lockMenu");
        if (mMenuItem != null) {
            mMenuItem.setEnabled(false);
        }
    }

    @Override
    public void unlockMenu() {
        Log.d(TAG, "unlockMenu");
        if (mMenuItem != null) {
            mMenuItem.setEnabled(true);
        }
    }

    /**
     * Clearing fires onTextChanged with length 0, which does not trigger a submit.
     */
    public void clearCodecBox() {
        mCodeEditBox.getText().clear();
    }

    /**
     * This listener is notified when the user confirms that the phone number is wrong
     */
    public interface WrongPhoneListener {
        void onWrongPhoneEnter();
    }

    /**
     * This listener catch typed code
     */
    public interface CodecEnterListener {
        void onCodecEnter(String code);
    }

    /**
     * "No" only cancels the dialog; "Yes" tells the host activity that the phone number was wrong.
     */
    private void showWrongNumberDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.wrong_number)
                .setNegativeButton(getResources().getString(R.string.alert_dialog_variant_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.alert_dialog_variant_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mParentActivity != null)
                            mParentActivity.onWrongPhoneEnter();
                    }
                })
                .create();
        dlg.show();
    }

    /**
     * Passes when the code field is not empty; the empty-field message comes from
     * R.string.validator_empty_code.
     */
    private class Validator extends AbsValidator {

        @Override
        protected boolean validate() {
            return validateNotEmpty(getActivity(), mCodeEditBox.getText(), R.string.validator_empty_code);
        }
    }
}
