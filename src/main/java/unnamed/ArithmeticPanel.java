/*
 * Shows an input panel in place of the image viewer and blocks the constructing thread until the
 * user picks a value or cancels. The user enters either a value to add or a factor to multiply by.
 * The constructor builds and lays out the controls, queues ShowPanelTask on the event dispatch
 * thread, then polls the volatile finished flag every 10 ms. actionPerformed runs on the event
 * dispatch thread: it parses the matching text field, then sets the value, mode and confirmed, and
 * sets finished last. Once the wait ends, the constructor queues HidePanelTask and drops its
 * control references, and the caller reads the result through isConfirmed, getMode and the value
 * getters.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/*

ADD AND MULTIPLY PANEL FUNCTIONS

*/


class ArithmeticPanel extends JPanel implements ActionListener {

	
	/**
	 * Does not return until the user confirms a value, cancels, or the waiting thread is
	 * interrupted, so the object the caller gets back already holds its result.
	 */
	ArithmeticPanel(final BatchAddMultiplyListener context) {
		
		this.context = context;
		
		// create the info text area for on top of the panel
		this.infoArea.setMargin(new Insets(10, 10, 10, 10));
		this.infoArea.setEditable(false);
		this.infoArea.setFont(AstroPixelProcessor.defaultFont);
		this.infoArea.setBackground(Color.DARK_GRAY);
		this.infoArea.setForeground(new Color(102,255,255));
		this.infoArea.append("    "+System.lineSeparator());
		this.infoArea.append("   Please provide the value that"+System.lineSeparator()+"      you want to add/subtract      "+System.lineSeparator()+"         and click on the"+System.lineSeparator()+"     add/subtract data button"+System.lineSeparator());
		this.infoArea.append("    "+System.lineSeparator());
		this.infoArea.append("                or "+System.lineSeparator());
		this.infoArea.append("    "+System.lineSeparator());
		this.infoArea.append("      provide a multiplication"+System.lineSeparator()+"       factor and click on the      "+System.lineSeparator()+"     multiply/divide data button"+System.lineSeparator());
		
		
		this.cancelButton = new JButton("cancel");
		// actionPerformed matches the action command, not the button label, so a label can change
		// freely but these command strings must stay in step with the comparisons there.
		this.cancelButton.setActionCommand("cancel");
		this.cancelButton.addActionListener(this);
		this.cancelButton.setFont(AstroPixelProcessor.defaultFont);
		this.cancelButton.setForeground(new Color(204,255,255));
		this.cancelButton.setBackground(Color.DARK_GRAY);
		
		
		
		this.multiplyButton = new JButton("multiply/divide data");
		// The command "multiply data" differs from the visible label and must equal the string
		// tested in actionPerformed.
		this.multiplyButton.setActionCommand("multiply data");
		this.multiplyButton.addActionListener(this);
		this.multiplyButton.setFont(AstroPixelProcessor.defaultFont);
		this.multiplyButton.setForeground(new Color(204,255,255));
		this.multiplyButton.setBackground(Color.DARK_GRAY);
		
		
		this.addButton = new JButton("add/subtract data");
		this.addButton.setActionCommand("add data");
		this.addButton.addActionListener(this);
		this.addButton.setFont(AstroPixelProcessor.defaultFont);
		this.addButton.setForeground(new Color(204,255,255));
		this.addButton.setBackground(Color.DARK_GRAY);
		

		
		
		this.multiplyLabel = new JLabel("multiply/divide");
		this.multiplyLabel.setFont(AstroPixelProcessor.defaultFont);
		this.multiplyLabel.setForeground(new Color(102,255,255));
		
		
		// Twelve columns only sets the preferred width; the text length is not limited, and the
		// text is read only when the multiply button is clicked.
		this.multiplyField = new JTextField(12);
		this.multiplyField.setFont(AstroPixelProcessor.defaultFont);

		
		
		this.addLabel = new JLabel("add/subtract");
		this.addLabel.setFont(AstroPixelProcessor.defaultFont);
		this.addLabel.setForeground(new Color(102,255,255));
		
		
		this.addField = new JTextField(12);
		this.addField.setFont(AstroPixelProcessor.defaultFont);

		
		
		firstSeparator = new JSeparator(SwingConstants.HORIZONTAL);
		firstSeparator.setBackground(Color.BLACK);
		firstSeparator.setForeground(new Color(102,255,255));
		
		secondSeparator = new JSeparator(SwingConstants.HORIZONTAL);
		secondSeparator.setBackground(Color.BLACK);
		secondSeparator.setForeground(new Color(102,255,255));
		
		thirdSeparator = new JSeparator(SwingConstants.HORIZONTAL);
		thirdSeparator.setBackground(Color.BLACK);
		thirdSeparator.setForeground(new Color(102,255,255));
		
		
		final GridBagLayout layout = new GridBagLayout();
        // Seven columns and eleven rows: columns 0 and 6 and rows 0 and 10 are empty margins, the
        // five 44-pixel columns give 220 pixels of content, so the grid is 240 pixels wide and the
        // row heights add to 370. These are minimums; a component with a larger preferred size
        // widens its row or column.
        layout.columnWidths = new int[] {10, 44, 44, 44, 44, 44, 10};
        // All weights are zero, so GridBagLayout spreads no extra space into the cells and keeps
        // the grid centred in the panel.
        layout.columnWeights = new double[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        layout.rowHeights = new int[] {20, 100, 10, 40, 40, 10, 40, 40, 10, 40, 20};
        layout.rowWeights = new double[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.setLayout(layout);
        this.setBackground(Color.BLACK);
        
        // place elements inside layout
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Row 1 holds the info area across columns 1 to 5 and rows 2, 5 and 8 hold separators.
        // Each label takes columns 1 to 3 with its field in 4 to 5, and each button spans all five
        // columns on the row below.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.infoArea, gridBagConstraints);
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        this.add(this.firstSeparator, gridBagConstraints);
        

        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.addLabel, gridBagConstraints);
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.addField, gridBagConstraints);
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.addButton, gridBagConstraints);
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        this.add(this.secondSeparator, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.multiplyLabel, gridBagConstraints);
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.multiplyField, gridBagConstraints);
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.multiplyButton, gridBagConstraints);
        
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        this.add(this.thirdSeparator, gridBagConstraints);
        

        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        this.add(this.cancelButton, gridBagConstraints);
        
        
        // Only the local reference is cleared; GridBagLayout keeps its own copy of each constraint
        // set passed to add.
        gridBagConstraints = null;
        
        
        // show this panel and wait until a button is pressed
        this.finished = false;
        // Both flags start false, so cancel or an interrupt reports no confirmation. mode stays
        // null until a value is accepted.
        this.confirmed = false;

        // The panel swap must run on the event dispatch thread, so it is queued here and the loop
        // below starts without waiting for it.
        SwingUtilities.invokeLater(new ShowPanelTask(this, context));
		
		// The constructing thread must not be the event dispatch thread. The show task and every
		// button click are handled there, and this loop blocks its caller until finished turns
		// true.
		while (!this.finished) {
	
			try {
				// A click is noticed within about one 10 ms interval.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				
				// An interrupt is handled like cancel: the wait ends without confirmation and mode
				// stays null.
				this.confirmed=false;
				this.finished=true;
			}
	
		}
		
		
		// Hiding is queued and may run after the constructor returns. hidePanel touches only the
		// panel itself and the shared viewer fields, not the controls nulled below.
		SwingUtilities.invokeLater(new HidePanelTask(this, context));
		
		
		// release the controls
		this.infoArea = null;
		// The components stay children of this panel; only the field references are dropped.
		this.cancelButton = null;
		this.multiplyLabel = null;
		this.multiplyField = null;
		this.multiplyButton = null;
		this.addLabel = null;
		this.addField = null;
		this.addButton = null;
	
	}





	/**
	 * Created by its field initializer, which runs before the constructor body, unlike the other
	 * controls, which the constructor creates.
	 */
	private JTextArea infoArea = new JTextArea();
	private JButton multiplyButton;
	private JButton addButton;
	private JButton cancelButton;
	private JSeparator firstSeparator;
	private JSeparator secondSeparator;
	private JSeparator thirdSeparator;
	private JLabel multiplyLabel;
	private JTextField multiplyField;
	/**
	 * Set only on the multiply success path, which also ends the wait, so it is meaningful only
	 * when confirmed is true and mode is "multiplyDataModeString"; otherwise it stays 0.0.
	 */
	private double multiplyValue;
	private JLabel addLabel;
	private JTextField addField;
	/**
	 * Set only on the add success path, so it is meaningful only when confirmed is true and mode
	 * is "addDataModeString"; otherwise it stays 0.0.
	 */
	private double addValue;
	/**
	 * Volatile, as it is set on the event dispatch thread and polled by the constructor's thread;
	 * the value and mode written before it are seen with it.
	 */
	private volatile boolean finished;
	private boolean confirmed;
	/**
	 * Either "multiplyDataModeString", "addDataModeString" or null; only the two success paths
	 * assign it.
	 */
	private String mode;
	/**
	 * Handed to the show and hide tasks; the panel itself makes no call on it.
	 */
	final BatchAddMultiplyListener context;
	
	
	/**
	 * Returns true if a valid value was entered and the add or multiply button was pressed, false otherwise.
	 * @return - true if a value was confirmed in the panel
	 */
	final boolean isConfirmed() {
		
		return this.confirmed;
		
	}
	
	
	/**
	 * Returns a String with the mode of the button pressed, null if no mode was chosen.
	 * @return - the mode of the button pressed
	 */
	final String getMode() {
		
		// Callers compare the result against the two literal strings set in actionPerformed.
		return this.mode;
		
	}
	
	
	/**
	 * Returns the multiply value introduced in the panel.
	 * @return - the multiply value introduced in the panel.
	 */
	final double getMultiplyValue() {
		
		return this.multiplyValue;
		
	}
	
	
	/**
	 * Returns the add value introduced in the panel.
	 * @return - the add value introduced in the panel.
	 */
	final double getAddValue() {
		
		return this.addValue;
		
	}
	

	
	/**
	 * Clears the chosen mode.
	 */
	final void clearMode() {
		
		// Lets a caller reset the mode after reading it; confirmed and the value fields are left
		// unchanged.
		this.mode=null;
		
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		
		// A click after the wait has ended, while the hiding is still queued, finds the controls
		// released and changes nothing.
		if (this.finished) {
			return;
		}
		
		if ("multiply data".equals(e.getActionCommand())) {
			
			// Whitespace is removed everywhere and commas become dots, so " 2,5 " parses as 2.5
			// and "-1 000" as -1000.0. "1,000.5" becomes "1.000.5", which fails to parse and
			// leaves the panel open.
			String inputValue = this.multiplyField.getText().replaceAll("\\s", "").replaceAll(",", ".");
			
			// An empty field becomes null, so it takes the same path as text that cannot be
			// parsed: nothing changes and the panel stays open.
			if (inputValue.equals("")) {
				
				inputValue=null;
				
			}
			
			
			if (inputValue!=null) {
				
				try {
					
					// Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity",
					// and each of these is taken as a confirmed value.
					this.multiplyValue = Double.parseDouble(inputValue);
					this.confirmed = true;
					this.mode = "multiplyDataModeString";
					this.finished = true;
					
				} catch (NumberFormatException ex) {
					
					// Bad input shows no message; the panel stays open and the user can edit the
					// field and click again.
					this.confirmed = false;
					this.finished = false;
					
				}
				
			} else {
				
				this.confirmed = false;
				this.finished = false;
				
			}
			
		}
		
		
		// This is not an else-if, but each event carries one command, so at most one of the three
		// blocks runs.
		if ("add data".equals(e.getActionCommand())) {
			
			// Same cleaning as the multiply field: "+3,75" becomes "+3.75" and parses to 3.75.
			String inputValue = this.addField.getText().replaceAll("\\s", "").replaceAll(",", ".");
			
			if (inputValue.equals("")) {
				
				inputValue=null;
				
			}
			
			
			if (inputValue!=null) {
				
				try {
					
					this.addValue = Double.parseDouble(inputValue);
					this.confirmed = true;
					this.mode = "addDataModeString";
					this.finished = true;
					
				} catch (NumberFormatException ex) {
					
					this.confirmed = false;
					this.finished = false;
					
				}
				
			} else {
				
				this.confirmed = false;
				this.finished = false;
				
			}
			
		}
		
		if ("cancel".equals(e.getActionCommand())) {
			
			// Cancel ends the wait without parsing either field, so mode stays null and both value
			// fields keep 0.0.
			this.confirmed = false;
			this.finished = true;
			
		}
		
	}
	
	
	final void showPanel() {
        
        // show panel in the viewport
		this.setOpaque(true);
		// The panel becomes the scroll pane's view and replaces imageViewerPane inside
		// viewerContainer, and panelShown records the swap; hidePanel reverses each step.
		AstroPixelProcessor.panelScrollPane.setViewportView(this);
		AstroPixelProcessor.panelScrollPane.setVisible(true);
		AstroPixelProcessor.viewerContainer.remove(AstroPixelProcessor.imageViewerPane);
		AstroPixelProcessor.viewerContainer.add(AstroPixelProcessor.panelScrollPane);
		AstroPixelProcessor.viewerContainer.updateUI();
		AstroPixelProcessor.imageViewerPane.setVisible(false);
		AstroPixelProcessor.panelShown = true;
		
		// hide the side panel unless in full screen mode
		if (!AstroPixelProcessor.fullScreenMode) {
		
			// The divider position is saved before the side panel is removed, because hidePanel
			// restores it from this field. Divider size 0 hides the divider while the side panel
			// is gone.
			AstroPixelProcessor.dividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
			AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.sidePanel);
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
			
		}
		
		// refresh the image view
		MainFrame.refreshViews();
		
	}
	
	
	/**
	 * Undoes showPanel. fullScreenMode must have the same value as when the panel was shown, since
	 * it decides whether the side panel is put back.
	 */
	final void hidePanel() {

    	// hide panel with the viewport
		AstroPixelProcessor.imageViewerPane.setVisible(true);
		AstroPixelProcessor.viewerContainer.remove(AstroPixelProcessor.panelScrollPane);
		AstroPixelProcessor.viewerContainer.add(AstroPixelProcessor.imageViewerPane);
		AstroPixelProcessor.viewerContainer.updateUI();
		AstroPixelProcessor.panelScrollPane.setVisible(false);
		AstroPixelProcessor.panelScrollPane.remove(this);
		AstroPixelProcessor.panelShown = false;
		
		
		// restore the side panel unless in full screen mode
		if (!AstroPixelProcessor.fullScreenMode) {
		
			// The side panel returns as the right component at the position saved by showPanel,
			// and the divider is set back to 24 pixels.
			AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.sidePanel);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.dividerLocation);
			AstroPixelProcessor.mainSplitPane.setDividerSize(24);
			
		}
		
		// refresh the image view
		MainFrame.refreshViews();
        
	}
	
}
