package ru.torronor.torronor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.torronor.sip.service.SipService;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.presentation.registration.RegistrationActivity;

/**
 * The launcher, also started after a log out: starts the SIP service and goes on to the main
 * screen when the phone has an active account, else to registration.
 */
public class PreloaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preloader);
        startService(new Intent(this, SipService.class));
        Class<?> next = AccountManager.getInstance().hasActiveAccount() ? MainActivity.class
                : RegistrationActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
