/*
 * A configuration screen for a home-screen widget that lets the user pick its update interval from
 * four radio buttons. It reads the widget id from the launching intent and fills each button's
 * label and tag from parallel arrays. On Done it saves the chosen interval under "widget_freq",
 * reschedules the update alarm through WidgetProvider and returns the widget id as a success
 * result.
 */
package com.elnovik.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

public class AppWidgetConfigurationActivity extends AppCompatActivity {
    static final String TAG = "AppWidgetConfigurationActivity";

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private RadioGroup frequenciesRadio;
    private Button doneButton;
    /**
     * This array pairs index by index with frequenciesValues and with the widget_frequencies
     * string array. For example, freq_3 shows the third label and carries one hour in
     * milliseconds, so all three must stay in the same order.
     */
    int[] buttonsIds = {R.id.freq_1, R.id.freq_2, R.id.freq_3, R.id.freq_4};
    long[] frequenciesValues = {
            TimeUnit.MINUTES.toMillis(10),
            TimeUnit.MINUTES.toMillis(30),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.HOURS.toMillis(6),
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The canceled result stays in place unless Done is pressed, so backing out tells the
        // widget host that configuration failed.
        setResult(Activity.RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        setContentView(R.layout.activity_appwidget_configure);

        frequenciesRadio = findViewById(R.id.frequencies_radio);
        doneButton = findViewById(R.id.done);
        String[] frequencies = getResources().getStringArray(R.array.widget_frequencies);
        for (int i = 0; i < buttonsIds.length; i++) {
            RadioButton radioButton = frequenciesRadio.findViewById(buttonsIds[i]);
            radioButton.setText(frequencies[i]);
            // The tag holds a boxed Long, which the Done handler casts back before storing it.
            radioButton.setTag(frequenciesValues[i]);
        }
        // The first option, 10 minutes, is preselected. This matches the default scheduleAlarms
        // uses and ensures Done always finds a checked button.
        frequenciesRadio.check(buttonsIds[0]);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radioButton = frequenciesRadio.findViewById(frequenciesRadio.getCheckedRadioButtonId());
                // This is the same key scheduleAlarms reads, so the alarm rescheduled next uses
                // the new interval.
                SharedPreference.writeLong("widget_freq", (Long) radioButton.getTag());
                WidgetProvider.scheduleAlarms(getApplicationContext());
                Intent resultValue = new Intent();
                // The host expects the configured widget id in the result intent.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }

}
