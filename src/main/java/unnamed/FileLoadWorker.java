package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Adds the files chosen with one of the open buttons to the frame list: one row per file with the
 * frame type of the button, the CFA column from the file (camera RAW "yes", a mono FITS file its
 * BAYERPAT pattern, otherwise "no"). Lights also go to the light / result table. A file whose
 * header can't be read gets the error dialog and no row. Leaves the busy state the open button
 * entered.
 */
public class FileLoadWorker extends SwingWorker<List<Object[]>, Void> {

	/** the open commands, in the order of AstroPixelProcessor.frameTypes */
	private static final String[] openCommands = {"OpenLights", "OpenDarks", "OpenFlats", "OpenBiass",
			"OpenDarkFlats", "OpenMasterDarkFlat", "openBPM", "OpenMasterFlat", "OpenMasterDark",
			"OpenMasterBiass", "OpenOtherProcessed"};

	private final File[] files;
	private final String frameType;
	private final boolean leaveBusyState;

	/**
	 * @param files the chosen files
	 * @param actionCommand the command of the open button, which gives the frame type
	 * @param leaveBusyState leave the busy state when the rows are added
	 * @param event the event of the open button
	 */
	public FileLoadWorker(File[] files, String actionCommand, boolean leaveBusyState, ActionEvent event) {
		this.files = files;
		int k = Arrays.asList(openCommands).indexOf(actionCommand);
		this.frameType = AstroPixelProcessor.frameTypes[k < 0 ? openCommands.length - 1 : k];
		this.leaveBusyState = leaveBusyState;
	}

	@Override
	protected List<Object[]> doInBackground() {
		ConsolePanel.writeLine("1) LOAD: adding " + files.length + " " + frameType + " frame(s) to the frame list...");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (File file : files) {
			if (isCancelled()) {
				break;
			}
			String cfa;
			try {
				cfa = RawImageLoader.cfaOfFile(file);
			} catch (Exception e) {
				ConsolePanel.writeLine("1) LOAD: can't read " + file.getPath() + " : " + e.getMessage());
				RawImageLoader.showLoadError(e, file);
				continue;
			}
			Object[] row = new Object[19];
			Arrays.fill(row, "-");
			row[0] = Boolean.TRUE;
			row[1] = frameType;
			row[2] = file;
			row[18] = cfa;
			rows.add(row);
			ConsolePanel.writeLine("1) LOAD: " + frameType + " " + file.getPath() + " (CFA: " + cfa + ")");
		}
		return rows;
	}

	@Override
	protected void done() {
		try {
			AppPreferences.frameList.addAll(get());
		} catch (InterruptedException | java.util.concurrent.CancellationException ignore) {
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, "FileLoadWorker");
		}
		refreshTables();
		ConsolePanel.writeLine("1) LOAD: " + MainFrame.fileEntries.length + " frames in the frame list, "
				+ AppPreferences.resultTable.length + " lights");
		if (leaveBusyState) {
			BusyStateSwitcher.switchBusyState(true, false, true, true, false);
		}
	}

	/**
	 * Rebuilds MainFrame.fileEntries (all rows of AppPreferences.frameList) and
	 * AppPreferences.resultTable (the light rows, the same row arrays) and shows them in their
	 * tables. Runs on the event dispatch thread.
	 */
	public static void refreshTables() {
		MainFrame.fileEntries = ArrayUtils.toTable(AppPreferences.frameList);
		AppPreferences.resultTable = Arrays.stream(MainFrame.fileEntries)
				.filter(row -> AppPreferences.toFrameType((String) row[1]).equals(AstroPixelProcessor.frameTypes[0]))
				.toArray(Object[][]::new);
		AppPreferences.frameListModel.fireTableDataChanged();
		AppPreferences.resultTableModel.fireTableDataChanged();
	}
}
