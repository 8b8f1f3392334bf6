package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Runs on the event dispatch thread after RegistrationPanel.growKernel has widened the comet
 * search: reports the new search level and search box.
 */
public class KernelGrowTask implements Runnable {

    @Override
    public void run() {
        ConsolePanel.writeLine("4) REGISTER: comet registration: search level " + RegistrationPanel.levelCount
                + ", search box x " + AppPreferences.minX + " - " + AppPreferences.maxX
                + ", y " + AppPreferences.minY + " - " + AppPreferences.maxY);
    }
}
