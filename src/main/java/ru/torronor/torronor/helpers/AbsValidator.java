package ru.torronor.torronor.helpers;

import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.Toast;

import ru.torronor.torronor.utils.ToastUtils;

/**
 * Validates the input of a form. A failed check tells the user why with a toast.
 */
public abstract class AbsValidator {

    protected abstract boolean validate();

    /**
     * False, with the message errorResId shown, when the text is empty.
     */
    protected boolean validateNotEmpty(FragmentActivity activity, Editable text, int errorResId) {
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showToast(activity, errorResId, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }
}
