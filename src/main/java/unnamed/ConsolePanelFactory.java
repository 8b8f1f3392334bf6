/*
 * Builds the console layout in an existing panel. The constructor only stores the panel and its
 * components. create() then puts the text area in the scroll pane, puts the save button and
 * continuous log check box in a left-aligned black strip, and returns the same panel with the
 * scroll pane above the strip.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Lays the console's text area, save button and continuous log check box into the console panel
 * and returns that same panel.
 */
public class ConsolePanelFactory {

	final ConsolePanel panel;
	final JScrollPane scrollPane;
	final JButton saveButton;
	final JTextArea textArea;
	final JCheckBox continuousLogCheckBox;

	public ConsolePanelFactory(ConsolePanel panel, JScrollPane scrollPane, JButton saveButton, JTextArea textArea,
			JCheckBox continuousLogCheckBox) {
		this.panel = panel;
		this.scrollPane = scrollPane;
		this.saveButton = saveButton;
		this.textArea = textArea;
		this.continuousLogCheckBox = continuousLogCheckBox;
	}

	public ConsolePanel create() {
		// The scroll pane holds the text area, so the pane, not the area, is what goes into the
		// panel.
		scrollPane.setViewportView(textArea);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.setBackground(Color.BLACK);
		buttons.add(saveButton);
		buttons.add(continuousLogCheckBox);
		// With BorderLayout, the scroll pane in CENTER takes all the space that the button strip
		// in SOUTH leaves free.
		panel.setLayout(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}
}
