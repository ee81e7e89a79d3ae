/*
 * These tests run with no sign-in and no server. The first logs an error through the application
 * object, opens the issue screen, clicks its fab, then checks the logged text is shown. Two more
 * screens are built with the default Intent and must not finish during setup.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import af.edu.milera.R;
import af.edu.milera.activities.BrowseActivity;
import af.edu.milera.activities.FileUploadActivity;
import af.edu.milera.activities.ShowIssuesActivity;
import af.edu.milera.application.Milera;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J83–J85: the screens nothing starts open by their manifest entries; the issue log shows what the app logged. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensJobsTest {

    @Test
    public void issueLogShowsTheLoggedErrorsAndTheOrphanScreensOpen() {
        ((Milera) RuntimeEnvironment.getApplication()).logError(ToolScreensJobsTest.class, "socket lost");
        ShowIssuesActivity issues = Robolectric.buildActivity(ShowIssuesActivity.class).setup().get();
        issues.findViewById(R.id.fab).performClick();
        assertTrue(((TextView) issues.findViewById(R.id.tvIssues)).getText().toString().contains("socket lost"));

        // Robolectric's buildActivity without an Intent supplies a plain launch Intent, so these
        // screens get no extras at all.
        assertFalse(Robolectric.buildActivity(FileUploadActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(BrowseActivity.class).setup().get().isFinishing());
    }
}
