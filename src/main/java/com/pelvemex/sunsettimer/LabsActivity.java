/*
 * Shows the Labs settings screen. The activity sets up the toolbar and insets and hosts
 * LabsFragment, which builds every preference in code. The fragment adds an intro row, then a
 * category with one switch per Labs.Feature, or a placeholder when there are none, then a feedback
 * row. Each switch is keyed by the feature's pref with default false, so toggling it writes the
 * same preference that Labs.isOn reads.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.appbar.MaterialToolbar;

public class LabsActivity extends AppCompatActivity {

    static Intent intent(Context context) {
        return new Intent(context, LabsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is turned on before the content is set. The padTop and padBottom calls
        // below then keep the toolbar and the list clear of the system bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        MaterialToolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitle(R.string.labs_title);
        toolbar.setNavigationOnClickListener(v -> finish());
        SystemBars.padTop(toolbar);
        SystemBars.padBottom(findViewById(R.id.settings));

        // Only on first creation. After a recreation the fragment manager restores the fragment
        // already there.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, new LabsFragment())
                    .commit();
        }
    }

    public static class LabsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every preference below is created with the preference manager's context so it
            // belongs to this screen's manager.
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

            Preference intro = new Preference(context);
            intro.setIcon(R.drawable.ic_science);
            intro.setSummary(R.string.labs_intro);
            // The intro is display only.
            intro.setSelectable(false);
            screen.addPreference(intro);

            PreferenceCategory features = new PreferenceCategory(context);
            features.setTitle(R.string.labs_features_header);
            screen.addPreference(features);

            // With no features, the category would otherwise be empty, so a placeholder row
            // explains it.
            if (Labs.Feature.values().length == 0) {
                Preference empty = new Preference(context);
                empty.setTitle(R.string.labs_empty_title);
                empty.setSingleLineTitle(false);
                empty.setSummary(R.string.labs_empty_body);
                empty.setSelectable(false);
                features.addPreference(empty);
            }
            for (Labs.Feature feature : Labs.Feature.values()) {
                SwitchPreferenceCompat toggle = new SwitchPreferenceCompat(context);
                // The key ties the switch to the preference that Labs.isOn and Labs.set use.
                toggle.setKey(feature.pref);
                // Matches the false default in Labs.isOn, so an untouched switch and the stored
                // state agree.
                toggle.setDefaultValue(false);
                toggle.setTitle(feature.title);
                toggle.setSingleLineTitle(false);
                toggle.setSummary(feature.summary);
                toggle.setWidgetLayoutResource(R.layout.preference_material_switch);
                features.addPreference(toggle);
            }

            PreferenceCategory more = new PreferenceCategory(context);
            more.setTitle(R.string.labs_feedback_header);
            screen.addPreference(more);

            Preference feedback = new Preference(context);
            feedback.setIcon(R.drawable.ic_mail);
            feedback.setTitle(R.string.labs_feedback_title);
            feedback.setSingleLineTitle(false);
            feedback.setSummary(R.string.labs_feedback_summary);
            feedback.setOnPreferenceClickListener(pref -> {
                // requireContext is called at click time, when the fragment is attached.
                Feedback.labs(requireContext());
                return true;
            });
            more.addPreference(feedback);

            // The screen is set only after all rows and categories are added.
            setPreferenceScreen(screen);
        }
    }
}
