/*
 * Settings screen built wholly from the preferences XML resource; PreferenceActivity saves each
 * changed value itself.
 */
package player.wikitroop.wikiseda;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
