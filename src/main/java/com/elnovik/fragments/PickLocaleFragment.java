/*
 * Lets the user pick the app language on a welcome screen. Radio buttons are offered only for
 * English and for the device's default language, taken from the application's list of source
 * locales, with English checked at first. Changing the checked button bolds it and updates the
 * text that names which language the user can revert to. The done button applies the checked
 * locale through LocaleManager, logs the choice, and leaves the screen with a back press.
 */
package com.elnovik.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.List;
import java.util.Locale;

public class PickLocaleFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup mRadioGroup;
    private TextView mTitle;
    private TextView mAllDone;
    private TextView mSubtitle;
    /**
     * Native name of the English locale, filled by addLocales.
     */
    private String primaryLocale;
    /**
     * Native name of the locale matching the device language, filled by addLocales; it stays null
     * when no source locale matches.
     */
    private String secondaryLocale;
    private TextView mRevertText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_locale, container, false);
        mTitle = view.findViewById(R.id.locale_pick_title);
        mRadioGroup = view.findViewById(R.id.radio_group);
        mAllDone = view.findViewById(R.id.all_done);
        mSubtitle = view.findViewById(R.id.locale_pick_subtitle);
        mRevertText = view.findViewById(R.id.revert_text);
        mAllDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the checked locale before logging, so "chosen lang" reports the locale
                // just set.
                LocaleManager.getInstance().setLocale(getSelectedSourceLocale().getLang(), getActivity());
                AnalyticsManager.log("Analytics started", EventParameter.from("default ", primaryLocale),
                        EventParameter.from("secondary", secondaryLocale),
                        EventParameter.from("choose default", primaryLocale.equals(getSelectedSourceLocale().getNativeLang())),
                        EventParameter.from("chosen lang",  LocaleManager.getInstance().getCurrentLocale().getNativeLang()));
                getActivity().onBackPressed();
            }
        });
        mRadioGroup.setOnCheckedChangeListener(this);
        mTitle.setText(getString(R.string.tnx_for_downloading,getString(R.string.app_name)));
        addLocales();
        // The subtitle and revert text name the device-language edition when one was found,
        // otherwise English.
        String shownLocale = secondaryLocale != null ? secondaryLocale : primaryLocale;
        mSubtitle.setText(getString(R.string.locale_new_edition, shownLocale));
        mRevertText.setText(getString(R.string.locale_revert, shownLocale, primaryLocale));
        return view;
    }

    /**
     * Adds a button for each source locale whose language code is the device language or English.
     * A locale matching the device language sets secondaryLocale; otherwise it sets primaryLocale.
     * Each button carries its SourceLocale as its tag.
     */
    private void addLocales() {
        String mPreferedLang = Locale.getDefault().getLanguage();
        List<SourceLocale> mLocales = ElnoVikApplication.getinstance().getSourceLocales();
        LayoutInflater lInflater = LayoutInflater.from(getActivity());
        for (SourceLocale locale : mLocales) {
            if (mPreferedLang.equals(locale.getLang()) || locale.getLang().equals(Locale.ENGLISH.getLanguage())) {
                if (mPreferedLang.equals(locale.getLang())) {
                    secondaryLocale = locale.getNativeLang();
                } else {
                    primaryLocale = locale.getNativeLang();
                }
                RadioButton radioButton = (RadioButton) lInflater.inflate(R.layout.pick_locale_radiobutton, mRadioGroup, false);
                radioButton.setText(locale.getNativeLang());
                mRadioGroup.addView(radioButton);
                radioButton.setTag(locale);
                if (locale.getLang().equals(Locale.ENGLISH.getLanguage())) {
                    radioButton.setChecked(true);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Clears every button and resets its typeface before checking and bolding only the
        // selected one.
        for (int j = 0; j < radioGroup.getChildCount(); j++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(j);
            radioButton.setChecked(false);
            radioButton.setTypeface(Typeface.DEFAULT);
        }
        // The group reports -1 when its check is cleared, and then no button is marked.
        if (i != -1) {
            RadioButton radioButton = radioGroup.findViewById(i);
            radioButton.setChecked(true);
            radioButton.setTypeface(Typeface.DEFAULT_BOLD);
            // The revert text names whichever of the two locales is not selected.
            String localeToRevert = ((SourceLocale)radioButton.getTag()).getNativeLang().equals(primaryLocale)? secondaryLocale : primaryLocale;
            mRevertText.setText(getString(R.string.locale_revert, localeToRevert, primaryLocale));
        }
    }


    /**
     * Returns the tagged locale of the first checked button, or the current locale when none is
     * checked.
     */
    private SourceLocale getSelectedSourceLocale(){
        for (int j = 0; j < mRadioGroup.getChildCount(); j++) {
            RadioButton radioButton = (RadioButton) mRadioGroup.getChildAt(j);
            if (radioButton.isChecked()) {
                return  (SourceLocale) radioButton.getTag();
            }
        }
        return LocaleManager.getInstance().getCurrentLocale();
    }

}
