package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window with a progress bar, a message log and a Cancel button for a running worker. Cancel
 * sets the flag that the worker's listener reads with isCancelled(), and passes the click on to the
 * cancel listener when one is given.
 */
public class ProgressDialog {

	private final JDialog dialog;
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JTextArea messages;
	private volatile boolean cancelled;

	public ProgressDialog(Component owner, String title, String message, boolean visible, ActionListener cancelListener) {
		Window window = owner == null ? null : SwingUtilities.getWindowAncestor(owner);
		dialog = new JDialog(owner instanceof Window ? (Window) owner : window, title);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		messages = HtmlText.createTextArea(message + System.lineSeparator());
		progressBar.setStringPainted(true);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel Comet");
		cancelButton.addActionListener(e -> cancelled = true);
		if (cancelListener != null) {
			cancelButton.addActionListener(cancelListener);
		}
		JScrollPane scrollPane = new JScrollPane(messages);
		scrollPane.setPreferredSize(new Dimension(600, 200));
		dialog.add(progressBar, BorderLayout.NORTH);
		dialog.add(scrollPane, BorderLayout.CENTER);
		dialog.add(cancelButton, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(visible);
	}

	public void setProgress(int progress) {
		progressBar.setValue(progress);
	}

	public void appendMessage(String message) {
		messages.append(message);
		messages.setCaretPosition(messages.getDocument().getLength());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** closes the window once the worker has finished */
	public void finish() {
		dialog.dispose();
	}
}
