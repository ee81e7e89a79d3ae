/*
 * Abstract base for the app's activities that applies the saved app language before any resource
 * is loaded, titles the screen from its manifest label and closes on the toolbar's home button.
 * While the activity is started it listens for a force-logout broadcast; when one arrives it signs
 * the user out if logged in, or otherwise cancels certain notifications. The receiver is
 * registered in onStart and unregistered in onStop, so only started activities react to it.
 */
package milera.ui.base;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import app.util.AppUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

public abstract class BaseLanguageActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * When logged in, the service is stopped before signing out to the welcome screen; when not
     * logged in, notifications are cancelled by both tag and id.
     */
    public BroadcastReceiver forceLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            PrefManager manager = PrefManager.getInstance(BaseLanguageActivity.this);
            if(manager.isLoggedIn()){
                Milera.getInstance().stopMileraService();
                AppUtils.signOutToWelcome(BaseLanguageActivity.this, manager);
            }
            else {
                NotificationManagerCompat notifications = NotificationManagerCompat.from(BaseLanguageActivity.this);
                notifications.cancel("Milera", 736);
                notifications.cancel("Milera", 731);
                notifications.cancel(736);
            }
        }
    };

    static {
        // Runs once per class load, before any subclass inflates a layout, so vector drawables can
        // be used from resources on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Use the activity's label from the manifest as its title
    public final void applyManifestLabel() {
        try {
            // Looks up this activity's own manifest entry; a labelRes of 0 means no label is set
            // and the current title is left alone.
            ActivityInfo app = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            if (app.labelRes != 0) {
                setTitle(app.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Milera.getInstance().logException(BaseLanguageActivity.class, e);
            e.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // The application instance is used because this activity has no base context of its own
        // until super.attachBaseContext runs below.
        PrefManager prefs = PrefManager.getInstance(Milera.getInstance());
        String lang_code = prefs.getAppLanguage();

        Locale locale = new Locale(lang_code);
        // Only "fa" and "ps" (any case) get the country "af" added; every other code becomes a
        // language-only locale.
        if (lang_code.equalsIgnoreCase("fa") || lang_code.equalsIgnoreCase("ps"))
            locale = new Locale(lang_code, "af");

        Context context = AppUtils.wrapContextWithLocale(base, locale);

        // The wrapped context must be passed here, before onCreate, so every resource lookup in
        // the activity uses the chosen locale.
        super.attachBaseContext(context);
        Log.d("LanguageBaseActivity", "attachBaseContext: lang_code: "+lang_code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LanguageBaseActivity", "onCreate");
        // Runs after super.onCreate so a title set by the manifest label is in place once the
        // subclass continues its own onCreate.
        applyManifestLabel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the activity and consumes the event; other items go to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; since both run once per start and stop, the
        // receiver is never registered twice.
        registerReceiver(forceLogoutReceiver, new IntentFilter("af.edu.milera.ReceiverForceLogout"));

        /** setting up home icons for backwards compatibility **/
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (getSupportActionBar() != null) {
                if ( PrefManager.getInstance(this).getAppLanguage().equals("en")) // English
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
                else
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_next_white);
            }
        }
    }

    @Override
    public void onStop() {
        unregisterReceiver(forceLogoutReceiver);
        super.onStop();
    }
}
