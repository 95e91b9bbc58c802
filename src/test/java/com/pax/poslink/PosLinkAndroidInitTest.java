/*
 * Runs POSLinkAndroid.init under Robolectric. It requires at least one matching log file in the
 * output path, and it requires the external files directory as that path only when the app had not
 * configured logging.
 */
package com.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** POSLinkAndroid.init: logging under the app's external files (unless the app set it up) and the log file. */
@RunWith(RobolectricTestRunner.class)
public class PosLinkAndroidInitTest {
    @Test
    public void initStartsTheLogFile() {
        Application app = RuntimeEnvironment.getApplication();
        // This is read before init so that it reflects the app's own setup rather than anything
        // init sets.
        boolean configuredByApp = LogSetting.isConfigured();
        POSLinkAndroid.init(app);
        if (!configuredByApp) {
            assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), LogSetting.getOutputPath());
        }
        // The filter matches the configured name prefix and the .log suffix, so other files in the
        // directory are not counted.
        File[] logs = new File(LogSetting.getOutputPath()).listFiles(
                (dir, name) -> name.startsWith(LogSetting.getLogFileName()) && name.endsWith(".log"));
        assertTrue(logs != null && logs.length > 0);
    }
}
