package unnamed;

/**
 * Zoom handling of the image viewer around long tasks: the views show the whole image while the
 * task runs and get their zoom back when the busy state is left.
 */
public class ImageViewerZoom {

	/** the view modes before the long task: single view, view A, view B */
	static int[] savedModes;

	/**
	 * Called by BusyStateSwitcher after it saved AppPreferences.imageViewerZoomFactor: remembers
	 * the modes of the views and fits the image into each view.
	 */
	public static void prepareForLongTask() {
		ImageViewer[] views = MainFrame.views();
		savedModes = new int[views.length];
		for (int i = 0; i < views.length; i++) {
			if (views[i] != null) {
				savedModes[i] = views[i].mode;
				views[i].mode = 0;
				views[i].repaint();
			}
		}
	}

	/**
	 * Gives the views their modes back; a zoomed view takes AppPreferences.imageViewerZoomFactor
	 * as BusyStateSwitcher restored it.
	 */
	public static void restore() {
		if (savedModes == null) {
			return;
		}
		ImageViewer[] views = MainFrame.views();
		for (int i = 0; i < views.length; i++) {
			if (views[i] != null) {
				views[i].mode = savedModes[i];
				if (savedModes[i] == 2 && AppPreferences.imageViewerZoomFactor > 0.d) {
					views[i].setZoom(AppPreferences.imageViewerZoomFactor);
				}
				views[i].repaint();
			}
		}
		savedModes = null;
	}
}
