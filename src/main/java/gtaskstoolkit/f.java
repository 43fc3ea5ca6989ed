package gtaskstoolkit;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

public class f {

    /** Asks the licence URL whether the stored "email" and "invoice" are valid; any failure is false. */
    public static boolean a() {

        final Preferences preferences = Preferences.userNodeForPackage(GTasksToolkit.class);

        try {

            return GTasksToolkit.read(GTasksToolkit.SETTINGS.getProperty("licence.url")
                    + "?email=" + URLEncoder.encode(preferences.get("email", ""), StandardCharsets.UTF_8)
                    + "&invoice=" + URLEncoder.encode(preferences.get("invoice", ""), StandardCharsets.UTF_8))
                    .equals("valid");
        }
        catch (final IOException ex) {

            return false;
        }
    }
}
