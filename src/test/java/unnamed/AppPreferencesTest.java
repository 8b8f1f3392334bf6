/*
 * Saves a set of program and preference fields, overwrites each one in memory, then loads and
 * checks them, so every asserted value must have come back from the store, as it would at a later
 * start.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.SystemSetup;

/**
 * The stored settings are read back as they were saved, as at the next start.
 */
class AppPreferencesTest {

	@Test
	void savedSettingsAreReadBack() throws Exception {
		// A node of its own keeps the real user settings out of the test; the node is removed at
		// the end.
		AppPreferences.store = Preferences.userRoot().node("appPreferencesTest");
		File dir = new File(System.getProperty("java.io.tmpdir"));
		AstroPixelProcessor.toolTipsEnabled = false;
		AstroPixelProcessor.frameListSeparate = true;
		AstroPixelProcessor.tuneName = "Bell";
		AppPreferences.forceCfa = true;
		AppPreferences.demosaicPattern = "GBRG";
		AppPreferences.workingDirectory = dir;
		AppPreferences.saveAll();

		AstroPixelProcessor.toolTipsEnabled = true;
		AstroPixelProcessor.frameListSeparate = false;
		AstroPixelProcessor.tuneName = "Gong";
		AppPreferences.forceCfa = false;
		AppPreferences.demosaicPattern = "RGGB";
		// Cleared so that the directory checked below can come only from what was loaded;
		// checkWorkingDirectory then puts it into SystemSetup and sets the set flag.
		AppPreferences.workingDirectory = null;
		AppPreferences.loadPreferences();
		AppPreferences.checkWorkingDirectory();

		assertFalse(AstroPixelProcessor.toolTipsEnabled);
		assertTrue(AstroPixelProcessor.frameListSeparate);
		assertEquals("Bell", AstroPixelProcessor.tuneName);
		assertTrue(AppPreferences.forceCfa);
		assertEquals("GBRG", AppPreferences.demosaicPattern);
		assertEquals(dir, SystemSetup.workingDirectory);
		assertTrue(AppPreferences.workingDirectorySet);
		AppPreferences.store.removeNode();
	}
}
