/*
 * Runs the phone-number step of registration. The country spinner is filled from CountryManager
 * for the current locale, and each country selection refills the phone-code spinner with the codes
 * at that position. The number can be submitted with the Enter key or the toolbar item; both paths
 * need a non-empty number field and a checked agreement checkbox. The number sent to
 * RegistrationActivity.onPhoneEnter is the selected code followed directly by the typed digits.
 * Like the code step, the fragment is registered with the activity as its OptionMenuLocker between
 * onResume and onPause.
 */
package ru.torronor.torronor.presentation.registration.regPhone;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ru.torronor.torronor.BuildConfig;
import ru.torronor.torronor.Interactions;
import ru.torronor.torronor.R;
import ru.torronor.torronor.helpers.AbsValidator;
import ru.torronor.torronor.interfaces.OptionMenuLocker;
import ru.torronor.torronor.managers.CountryManager;
import ru.torronor.torronor.presentation.registration.RegistrationActivity;
import ru.torronor.sip.utils.Log;

/**
 * Fragment enapsulate phone number setting widget and
 * give interface for catching phone number
 */
public class RegPhoneFragment extends Fragment
        implements View.OnKeyListener, AdapterView.OnItemSelectedListener, View.OnClickListener, Toolbar.OnMenuItemClickListener, OptionMenuLocker {

    public static final String TAG = RegPhoneFragment.class.getSimpleName();

    private Spinner mCountrySpinner;
    private Spinner mPhoneCodeSpinner;
    private EditText mPhoneNumber;
    private RegistrationActivity mParentActivity;
    private Validator mValidator = new Validator();
    /**
     * Refilled on every country selection in onItemSelected, so its contents always belong to the
     * current country.
     */
    private ArrayAdapter<String> mPhoneCodeAdapter;
    private ArrayAdapter<String> mCountryAdapter;
    private CheckBox mCheckBox;
    private MenuItem mMenuItem;


    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        try {
            // Fails with a ClassCastException for any host that is not RegistrationActivity, so
            // later calls on mParentActivity assume that host.
            mParentActivity = (RegistrationActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent Activity must be RegistrationActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_your_phone, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.registration_toolbar);
        if (toolbar != null) {
            TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
            tv.setText(getResources().getString(R.string.title_your_phone));
        }
        setToolbar(toolbar);

        view.findViewById(R.id.terms_of_use).setOnClickListener(this);

        mCheckBox = (CheckBox) view.findViewById(R.id.agreement_checkbox);
        mCountrySpinner = (Spinner) view.findViewById(R.id.countries_spinner);
        mPhoneCodeSpinner = (Spinner) view.findViewById(R.id.phone_codes_spinner);
        mPhoneNumber = (EditText) view.findViewById(R.id.phone_number_edit_text);
        mPhoneNumber.setOnKeyListener(this);
        // The adapter and CountryManager.getPhoneCodes share the same position numbering, so
        // country order and phone-code lists must stay aligned.
        mCountryAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_your_phone_spinner_text,
                CountryManager.getCountries(getResources().getConfiguration().locale));
        mCountrySpinner.setAdapter(mCountryAdapter);
        mCountrySpinner.setOnItemSelectedListener(this);
        mPhoneCodeAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_your_phone_spinner_text
        );

        mPhoneCodeSpinner.setAdapter(mPhoneCodeAdapter);
        // With auto-notify off, clear and addAll in onItemSelected do not each refresh the
        // spinner; the one explicit notifyDataSetChanged there does.
        mPhoneCodeAdapter.setNotifyOnChange(false);

        // For some build flavors the country spinner starts at a fixed index, so these numbers
        // depend on the order of the list returned by getCountries.
        if (BuildConfig.FLAVOR.equals("beelineTadj"))
            mCountrySpinner.setSelection(220);

        if (BuildConfig.FLAVOR.equals("megafonTadj"))
            mCountrySpinner.setSelection(220);

        if (BuildConfig.FLAVOR.equals("tmCellTurkm"))
            mCountrySpinner.setSelection(229);

        if (BuildConfig.FLAVOR.equals("baseEastMedia"))
            mCountrySpinner.setSelection(183);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPhoneNumber, InputMethodManager.SHOW_IMPLICIT);

        // Focuses the number field and registers as menu locker until onPause.
        mPhoneNumber.requestFocus();
        mPhoneNumber.callOnClick();
        mParentActivity.setMenuLocker(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mParentActivity.setMenuLocker(null);
    }

    private void setToolbar(Toolbar toolbar) {

        toolbar.setTitle(R.string.fragment_enter_phone_title);

        //On menu click
        toolbar.setOnMenuItemClickListener(this);

        // Inflate a menu to be displayed in the toolbar
        toolbar.inflateMenu(R.menu.menu_your_phone);

        //Search menu item by id
        mMenuItem = toolbar.getMenu().findItem(R.id.action_set_phone);
    }

    /**
     * Handles only the Enter key-down and consumes it, returning true whether or not the terms
     * were accepted. Key-up events and other keys return false, so the field still gets them.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;

        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // This checkbox test decides whether the toast is shown; fireOnPhoneEnterListener
            // checks the checkbox again after validation.
            if (mCheckBox.isChecked()) {
                fireOnPhoneEnterListener();
            } else {
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.accept_term_of_use),
                        Toast.LENGTH_LONG).
                        show();
            }
            result = true;
        }

        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mPhoneCodeAdapter.clear();
        mPhoneCodeAdapter.addAll(CountryManager.getPhoneCodes(position));
        mPhoneCodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public interface PhoneEnterListener {
        void onPhoneEnter(String phoneNumber);
    }

    @Override
    public void onClick(View v) {
        // Only the terms-of-use link is handled; it opens in an outside app through
        // Interactions.openUrlIntent.
        switch (v.getId()) {
            case R.id.terms_of_use:
                Interactions.openUrlIntent(getActivity(), "https://en.wikipedia.org/wiki/Terms_of_service");
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the submit item.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_set_phone:
                fireOnPhoneEnterListener();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Validates first, so an empty number stops the submit before the checkbox is checked. For
     * example, code item "+44" and typed text "2079460000" give "+442079460000", with no separator
     * added.
     */
    private void fireOnPhoneEnterListener() {
        if (mValidator.validate()) {
            if (mCheckBox.isChecked()) {
                String countryCode = mPhoneCodeAdapter.getItem(mPhoneCodeSpinner.getSelectedItemPosition());
                String phoneNumber = countryCode + mPhoneNumber.getText();
                if (mParentActivity != null)
                    mParentActivity.onPhoneEnter(phoneNumber);
            } else {
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.accept_term_of_use),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void lockMenu() {
        // Disables the submit item, if the toolbar has created it, while the activity has the menu
        // locked.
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
     * Passes when the number field is not empty; the empty-field message comes from
     * R.string.validator_empty_phone_number.
     */
    private class Validator extends AbsValidator {

        @Override
        protected boolean validate() {
            return validateNotEmpty(getActivity(), mPhoneNumber.getText(), R.string.validator_empty_phone_number);
        }
    }
}
