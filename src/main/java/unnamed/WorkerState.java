package unnamed;

/**
 * State shared with AskUserToCropWorker: the row of the frame list whose frame is cropped, and
 * whether the crop selection is under way.
 */
public class WorkerState {

	/**
	 * Set while the crop of the frame is being chosen.
	 */
	public boolean busy;

	/**
	 * Row of MainFrame.fileEntries that holds the frame to crop.
	 */
	public int index;

}
