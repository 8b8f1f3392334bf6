package com.dalrivio.astropixelprocessor;

import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import unnamed.AppPreferences;
import unnamed.FileDialogBridge;
import unnamed.MainFrame;

/**
 * Applies and stores the system settings: tool tips, console, sound, the placement of the frame
 * list and the image viewer, and the working directory.
 */
public class SystemSetup {

	/** the tunes that can be played on completion, resources named tune-&lt;name&gt;.wav */
	public static final String[] tuneOptions = {"Gong", "Bell", "Chime"};
	/** the Operating System User directory, the default working directory */
	public static final String defaultWorkingPath = System.getProperty("user.home");
	public static File workingDirectory;

	private static JFrame frameListWindow, imageViewerWindow;

	/**
	 * Runs after every console construction: writes the system setup to the console.
	 */
	public static void initialize() {
		ConsolePanel.writeLine("SYSTEM : " + System.getProperty("os.name") + " " + AstroPixelProcessor.osArch
				+ ", Java " + System.getProperty("java.version"));
		ConsolePanel.writeLine("SYSTEM : memory available " + AstroPixelProcessor.maxMemoryMb + " MB of "
				+ AstroPixelProcessor.totalSystemMemoryMb + " MB, using " + AstroPixelProcessor.threadCount + " threads");
	}

	public static void applyToolTips() {
		AppPreferences.saveAll();
	}

	public static void applyConsoleOutput() {
		AppPreferences.saveAll();
	}

	public static void applySound() {
		AppPreferences.saveAll();
	}

	public static void applyTune() {
		AppPreferences.saveAll();
	}

	public static void applyFrameListWindow() {
		AppPreferences.saveAll();
	}

	public static void applyImageViewerWindow() {
		AppPreferences.saveAll();
	}

	public static void saveFrameDivider() {
		AppPreferences.saveAll();
	}

	public static void saveImageDivider() {
		AppPreferences.saveAll();
	}

	/** puts the frame list columns back in their original order */
	public static void resetFrameColumns() {
		MainFrame.fileTable.createDefaultColumnsFromModel();
	}

	/** shows the working directory on its button and checks it */
	public static void refreshWorkingDirectory() {
		AppPreferences.checkWorkingDirectory();
		AstroPixelProcessor.workingDirectoryButton.setToolTipText(workingDirectory == null ? "no working directory"
				: workingDirectory.getAbsolutePath());
		ConsolePanel.writeLine("SYSTEM : working directory " + (workingDirectory == null ? "not set" : workingDirectory));
	}

	/**
	 * Opens the directory chooser and makes the chosen directory the working directory. Returns
	 * when the user has chosen, so a caller that clicks the working directory button can check the
	 * result right after.
	 */
	static void chooseWorkingDirectory() {
		final File[] chosen = new File[1];
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		new Thread(() -> {
			try {
				FileDialogBridge bridge = new FileDialogBridge();
				bridge.show(false, false, false, false, false, false);
				chosen[0] = bridge.chooseDirectory("choose a working directory");
				bridge.hide(false, false, false, false, false, false);
			} catch (InterruptedException e) {
				ConsolePanel.writeLine("SYSTEM : the working directory chooser was interrupted");
			} finally {
				loop.exit();
			}
		}).start();
		loop.enter();
		if (chosen[0] != null) {
			workingDirectory = chosen[0];
			AppPreferences.workingDirectory = chosen[0];
			AppPreferences.lastDirectory = chosen[0];
			AppPreferences.saveAll();
			refreshWorkingDirectory();
		}
	}

	/**
	 * Puts the frame list and the image viewer in their own windows or back into the main
	 * window's tabs. The tabs stay, showing a note while their content is in a window, so the
	 * console keeps tab index 2.
	 */
	public static void applyLayout(boolean frameListSeparate, boolean imageViewerSeparate, boolean frameListWasSeparate,
			boolean imageViewerWasSeparate) {
		if (frameListSeparate != frameListWasSeparate) {
			frameListWindow = place(1, AstroPixelProcessor.frameSplitPane, frameListSeparate, frameListWindow, "frame list");
		}
		if (imageViewerSeparate != imageViewerWasSeparate) {
			imageViewerWindow = place(0, AstroPixelProcessor.imageViewerSplitPane, imageViewerSeparate, imageViewerWindow,
					"image viewer");
		}
	}

	private static JFrame place(int tab, Component content, boolean separate, JFrame window, String title) {
		if (separate) {
			AstroPixelProcessor.mainTabs.setComponentAt(tab, new JLabel(title + " in separate window", SwingConstants.CENTER));
			window = new JFrame(title);
			window.setIconImage(AstroPixelProcessor.iconImage);
			window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			window.getContentPane().add(content);
			content.setVisible(true); // the tabbed pane hid it when it left its tab
			window.setSize(900, 600);
			window.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
			window.setVisible(true);
			return window;
		}
		if (window != null) {
			window.getContentPane().remove(content);
			window.dispose();
		}
		AstroPixelProcessor.mainTabs.setComponentAt(tab, content);
		return null;
	}
}
