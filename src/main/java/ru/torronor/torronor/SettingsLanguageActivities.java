package ru.torronor.torronor;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base for the three-choice screens. Subclasses must assign currentSettingsActivity before any
 * click, and call findViews before initViews.
 */
public abstract class SettingsLanguageActivities extends PermissionActivity {

    protected CurrentSettingsActivity currentSettingsActivity;
    private ViewGroup english, tajik, russian;
    /**
     * Only the English, Tajik and Russian rows are wired; no view here reaches onTurkmenClick.
     */
    protected View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.language_english:
                    currentSettingsActivity.onEnglishClick();
                    break;
                case R.id.language_tajik:
                    currentSettingsActivity.onTajikClick();
                    break;
                case R.id.language_russian:
                    currentSettingsActivity.onRussianClick();
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The title goes into the toolbar's own TextView. The layout must contain
     * R.id.language_toolbar for the home button to appear.
     */
    protected void initToolbar(String textString) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.language_toolbar);
        if (toolbar != null) {
            TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
            tv.setText(textString);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    protected void findViews() {
        english = (ViewGroup) findViewById(R.id.language_english);
        tajik = (ViewGroup) findViewById(R.id.language_tajik);
        russian = (ViewGroup) findViewById(R.id.language_russian);
    }

    /**
     * Needs findViews to have run first, or the fields are still null.
     */
    protected void initViews() {
        english.setOnClickListener(clickHandler);
        tajik.setOnClickListener(clickHandler);
        russian.setOnClickListener(clickHandler);
    }
}
