package unnamed;

/**
 * Switches the image viewer between its own mouse handling (pan and zoom) and crop mode, in which
 * MainFrame.cropSelectionListener takes the drags and the views draw the crop rectangle.
 */
public class ListenerManager {

	/** true while a crop rectangle is being chosen on the viewer */
	static volatile boolean cropMode;

	public static void enterCropMode() {
		cropMode = true;
	}

	public static void exitCropMode() {
		cropMode = false;
		MainFrame.refreshViews();
	}
}
