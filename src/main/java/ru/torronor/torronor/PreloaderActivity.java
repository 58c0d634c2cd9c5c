package ru.torronor.torronor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the first screen of the app, also started after a log out.
 */
public class PreloaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preloader);
    }
}
