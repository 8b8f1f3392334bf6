package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import unnamed.AppPreferences;

/**
 * What the GUI tests share to drive the windows as a user does: waiting, finding components,
 * clicking buttons and finding the showing dialogs.
 */
public final class GuiTests {

	private GuiTests() {
	}

	/**
	 * Starts the program as a user does, from stored settings cleared as at a first start, and
	 * waits for the main window and the console; skipped without a display.
	 */
	public static void startProgram() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Preferences.userNodeForPackage(AppPreferences.class).clear();
		AstroPixelProcessor.main(new String[0]);
		waitFor(() -> AstroPixelProcessor.mainFrame != null && AstroPixelProcessor.mainFrame.isShowing()
				&& AstroPixelProcessor.consolePanel != null);
	}

	/** waits up to 60 s for the condition and fails when it is not reached */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "condition not reached in 60 s");
	}

	/** the first component of the type, with the text (buttons) or editable (text areas) when given */
	public static <T> T find(Component c, Class<T> type, Object with) {
		if (type.isInstance(c) && (with == null || (c instanceof AbstractButton && with.equals(((AbstractButton) c).getText()))
				|| (c instanceof JTextComponent && with.equals(((JTextComponent) c).isEditable())))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, with);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** clicks the button with the text on the event thread */
	public static void click(Container root, String text) throws Exception {
		SwingUtilities.invokeAndWait(find(root, AbstractButton.class, text)::doClick);
	}

	/** waits for a showing dialog with the button and returns it */
	public static JDialog dialog(String button) throws InterruptedException {
		JDialog[] dialog = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find(w, AbstractButton.class, button) != null) {
					dialog[0] = (JDialog) w;
				}
			}
			return dialog[0] != null;
		});
		return dialog[0];
	}

	/** the showing dialog with the title, or null */
	public static JDialog titled(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
				return (JDialog) w;
			}
		}
		return null;
	}
}
