/*
 * Connects RegisterRedirectStub to its layout. The constructor looks up both views in source,
 * stores them in the activity's fields and routes their clicks to onButtonClick and
 * onSupportClick. unbind reverses all of this. The views are also held in view2131624252 and
 * view2131624253 so that unbind can detach their listeners.
 */
package ru.torronor.torronor.presentation.registration_redirect;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.torronor.torronor.R;

public class RegisterRedirectStub_ViewBinding<T extends RegisterRedirectStub> implements Unbinder {
    protected T target;

    private View view2131624252;
    private View view2131624253;

    public RegisterRedirectStub_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with an exception naming the field and method when the id is
        // absent from the layout.
        view = Utils.findRequiredView(source, R.id.redirect_stub_button, "field 'mButton' and method 'onButtonClick'");
        target.mButton = Utils.castView(view, R.id.redirect_stub_button, "field 'mButton'", Button.class);
        view2131624252 = view;
        // DebouncingOnClickListener ignores clicks that arrive while an earlier click is still
        // being handled, so rapid repeated taps reach the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.redirect_stub_text_support, "field 'mSupportCall' and method 'onSupportClick'");
        target.mSupportCall = Utils.castView(view, R.id.redirect_stub_text_support, "field 'mSupportCall'", TextView.class);
        view2131624253 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onSupportClick();
            }
        });
    }

    @Override public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one clears target at its end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mButton = null;
        target.mSupportCall = null;

        // Detaching the listeners and dropping the view references lets the activity and its views
        // be released after unbind.
        view2131624252.setOnClickListener(null);
        view2131624252 = null;
        view2131624253.setOnClickListener(null);
        view2131624253 = null;

        this.target = null;
    }
}
