/*
 * Wraps the private "AccountPrefs" file with one pending editor, which subclasses fill and apply()
 * commits asynchronously.
 */
package app.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Edits the "AccountPrefs" preferences: edit(), then put through editor, then apply().
 */
public class PrefsEditor {
    public final SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PrefsEditor(Context context) {
        prefs = context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE);
    }

    public void edit() {
        editor = prefs.edit();
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            // Clearing it makes the next put open a fresh editor instead of reusing one that was
            // already committed.
            editor = null;
        }
    }
}
