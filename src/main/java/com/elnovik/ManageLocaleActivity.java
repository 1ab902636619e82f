/*
 * Lets the user pick the news-source locale from the list the application provides, with one radio
 * button per locale and the current one preselected. The choice takes effect only when the user
 * leaves by back or the toolbar home button, which also routes to onBackPressed. At that point the
 * checked button's SourceLocale is passed to LocaleManager.
 */
package com.elnovik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.List;

public class ManageLocaleActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private RadioGroup mRadioGroup;
    private List<SourceLocale> mLocales;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_locale);
        mRadioGroup = findViewById(R.id.radio_group);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mLocales = ElnoVikApplication.getinstance().getSourceLocales();
        addLocales();
    }

    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like back, so it applies the choice too.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addLocales() {
        LayoutInflater inflater = LayoutInflater.from(this);
        SourceLocale selected = LocaleManager.getInstance().getCurrentLocale();
        // Each button keeps its SourceLocale as its tag, which getSelectedSourceLocale reads back.
        // The current locale is matched by getLang only, and if no language matches, no button
        // starts checked.
        for (SourceLocale locale : mLocales) {
            // Inflating with attachToRoot false returns the RadioButton itself for configuring; it
            // is then added explicitly.
            RadioButton button = (RadioButton) inflater.inflate(R.layout.pick_locale_radiobutton, mRadioGroup, false);
            button.setText(locale.getNativeLang());
            mRadioGroup.addView(button);
            button.setTag(locale);
            if (locale.getLang().equals(selected.getLang()))
                button.setChecked(true);
        }
    }

    /**
     * Scans the buttons in order and returns the first checked one. With none checked it returns
     * the current locale, so leaving re-applies the same language.
     */
    private SourceLocale getSelectedSourceLocale() {
        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) mRadioGroup.getChildAt(i);
            if (rb.isChecked())
                return (SourceLocale) rb.getTag();
        }
        return LocaleManager.getInstance().getCurrentLocale();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The locale is applied after the activity has already begun finishing, and this is the
        // only place a selection is saved.
        LocaleManager.getInstance().setLocale(getSelectedSourceLocale().getLang(), this);
    }
}
