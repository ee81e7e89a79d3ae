/*
 * Stores long values in a private preferences file through one shared instance and one reused
 * editor, committing each write at once.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CoursePrefs {

    public static CoursePrefs instance;

    public SharedPreferences.Editor editor;

    public SharedPreferences prefs;

    public CoursePrefs(Context context) {
        prefs = context.getSharedPreferences("MILERA_COURSE_PREF", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static CoursePrefs getInstance(Context context) {
        if (instance == null) {
            instance = new CoursePrefs(context);
        }
        return instance;
    }

    public long getPosition(String contentId) {
        // Returns 0 when no long is stored under the given key.
        return prefs.getLong(contentId, 0);
    }

    public void savePosition(String contentId, long position) {
        editor.putLong("pos_" + contentId, position);
        editor.commit();
    }
    
    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }
}
