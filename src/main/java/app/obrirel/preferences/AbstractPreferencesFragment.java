package app.obrirel.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

/**
 * A settings page built from the preference XML whose id the subclass gives.
 */
public abstract class AbstractPreferencesFragment extends PreferenceFragment {

    private final int xmlId;

    public AbstractPreferencesFragment(int xmlId) {
        this.xmlId = xmlId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(xmlId);
    }

    /** Shows the chosen entry as the summary: the list puts it in for %s, after each choice too. */
    protected void updateSummary(ListPreference list) {
        list.setSummary("%s");
    }
}
