/*
 * Screen with a toolbar, a button and a support text. After onCreate binds the views, the button
 * opens the registration URL read from Preferences through ACTION_VIEW. The support text opens the
 * dialer with the support number taken from string resources.
 */
package ru.torronor.torronor.presentation.registration_redirect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.torronor.torronor.R;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.sip.utils.Log;

public class RegisterRedirectStub extends AppCompatActivity {

    @BindView(R.id.redirect_stub_button) Button mButton;
    @BindView(R.id.redirect_stub_text_support) TextView mSupportCall;

    /**
     * The parsed Uri goes straight into ACTION_VIEW, so whichever installed app handles that Uri
     * opens it.
     */
    @OnClick(R.id.redirect_stub_button) public void onButtonClick() {
        String url = Preferences.getRegisterServerUrl(this, "www.operator.example");
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(urlIntent);
    }

    @OnClick(R.id.redirect_stub_text_support) public void onSupportClick() {
        try {
            // ACTION_DIAL only puts the number into the dialer and does not place the call; if
            // starting it fails, for example because no app handles the intent, the failure is
            // only logged.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + getString(R.string.tech_number)));
            startActivity(intent);
        } catch (Exception e) {
            Log.d("RegisterRedirectStub", "makeCall failed");
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_redirect_stub);
        // Binding must come after setContentView, because the bound views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
