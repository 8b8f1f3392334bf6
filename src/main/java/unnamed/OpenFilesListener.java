/*
 * Handles the open-file commands. It exits the process if JavaFX is not running and makes sure a
 * working directory is set, prompting first. The command is mapped to a frame-type label for the
 * dialog title. The dialog runs through CompletableFuture on the common pool after any other
 * active dialog closes. A follow-up stage hides it and either queues DeferredFileDialogTask when
 * nothing was chosen or starts a FileLoadWorker with the files and the command.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OpenFilesListener implements ActionListener {
	
	final MainFrame owner;
	
	public OpenFilesListener(MainFrame mainFrame) {
		owner = mainFrame;
	}
	
	@Override
	public void actionPerformed(final ActionEvent event) {
		
		if (!AstroPixelProcessor.javaFxRunning) {
			
			Platform.exit();
			System.exit(1);
			
		}
		
		if (!AppPreferences.workingDirectorySet) {
			
			JTextArea text = new JTextArea();
			
			text.setEditable(false);
			text.setFont(AstroPixelProcessor.textAreaFont);
			text.setBackground(Color.DARK_GRAY);
			text.setForeground(new Color(204, 255, 255));
			text.append(System.lineSeparator());
			text.append("Please choose a working directory");
			text.append(System.lineSeparator() + System.lineSeparator());
			text.append("APP will save temporary files and results in this directory");
			text.append(System.lineSeparator() + System.lineSeparator());
			
			JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, text, "Choose a working directory", -1, AstroPixelProcessor.appIcon);
			text = null;
			
			AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
			// doClick fires no action while the button is disabled, so it is enabled just for the
			// click; the listeners run synchronously, so the check below sees their result.
			AstroPixelProcessor.workingDirectoryButton.doClick();
			AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
			
			// If the user still set no directory, nothing opens.
			if (!AppPreferences.workingDirectorySet) {
				return;
			}
			
		}
		
		owner.lastActionCommand = event.getActionCommand();
		
		// Example: "OpenBiass" gives "bias"; an unknown command gives an empty label, leaving a
		// double space in the dialog title.
		String fileType = switch(owner.lastActionCommand) {
			case "OpenLights" -> ("light");
			case "OpenDarks" -> ("dark");
			case "OpenFlats" -> ("flat");
			case "OpenBiass" -> ("bias");
			case "OpenDarkFlats" -> ("dark flat");
			case "OpenMasterFlat" -> ("MasterFlat");
			case "OpenMasterDark" -> ("MasterDark");
			case "OpenMasterDarkFlat" -> ("MasterDarkFlat");
			case "OpenMasterBiass" -> ("MasterBias");
			case "openBPM" -> ("Bad Pixel Map");
			case "OpenOtherProcessed" -> ("Other/Processed");
			default -> ("");
		};
		
		final FileDialogBridge fileDialogBridge = new FileDialogBridge();
		
		CompletableFuture<List<File>> future = CompletableFuture.supplyAsync(() -> {
			
			try {
				
				// Wait until no other file dialog is active
				while (FileDialogBridge.dialogActive) {
					Thread.sleep(10);
				}
				
				fileDialogBridge.show(true, false, false, true, true, false);
				
				return fileDialogBridge.chooseFiles("Astro Pixel Processor - please select the " + fileType + " frames");
				
			} catch (InterruptedException e) {
				
				MainFrame.logger.info("The thread for launching the data filechooser was interrupted. " + e);
				Thread.currentThread().interrupt();
				
				return null;
				
			}
			
		});
		
		future.thenRunAsync(() -> {
			
			try {
				// Runs only after the supplier has completed, so get() does not wait; it returns
				// null when the wait for the other dialog was interrupted.
				List<File> fileList = future.get();
				
				fileDialogBridge.hide(false, false, false, false, false, false);
				
				// A cancelled dialog, an empty selection and an interrupted wait all take this
				// branch.
				if (fileList == null || fileList.isEmpty()) {
					SwingUtilities.invokeLater(new DeferredFileDialogTask(this));
				} else {
					File[] files = fileList.toArray(size -> new File[size]);
					(new FileLoadWorker(files, owner.lastActionCommand, true, event)).execute();
				}
				
			} catch (InterruptedException | ExecutionException e) {
				
				// e.getCause() logs the wrapped exception for ExecutionException and null for
				// InterruptedException.
				MainFrame.logger.info("The thread for launching the data filechooser was interrupted. " + e.getCause());
				Thread.currentThread().interrupt();
				
			}
			
		});
		
	}
	
}
