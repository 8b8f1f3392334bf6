package unnamed;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Directory preferences chosen by the user, such as the directory of the registered frames
 * ("saveRegisteredFramesSource"). Loading one shows the directory chooser; the choice is stored
 * in the user preferences and offered again when the chooser is cancelled.
 */
public class PreferenceStore {

    /** Number of loads whose chooser is open; RegistrationSaveTask waits for them. */
    static final AtomicInteger loading = new AtomicInteger();

    /**
     * Shows the directory chooser for the preference key and returns {File directory, Boolean
     * prompt}. A chosen directory is stored and returned with prompt false. On cancel the stored
     * directory is returned (null when there is none, which leaves prompt true: the directory is
     * then asked for when it is needed). Must not run on the event dispatch thread.
     */
    public static Object[] load(String key) {
        loading.incrementAndGet();
        try {
            File directory = null;
            String stored = AppPreferences.store.get(key, null);
            if (stored != null && new File(stored).isDirectory())
                directory = new File(stored);
            File chosen = null;
            FileDialogBridge bridge = new FileDialogBridge();
            try {
                bridge.show(false, false, false, false, false, false);
                try {
                    chosen = bridge.chooseDirectory("please select the directory to save the registered frames");
                } finally {
                    bridge.hide(false, false, false, false, false, false);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (chosen != null) {
                directory = chosen;
                AppPreferences.store.put(key, chosen.getAbsolutePath());
                AppPreferences.lastDirectory = chosen;
            }
            return new Object[] {directory, Boolean.valueOf(directory == null)};
        } finally {
            loading.decrementAndGet();
        }
    }
}
