package unnamed;

import java.awt.BorderLayout;

import javax.swing.AbstractListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * The frame list panel: the frame list table in a scroll pane, with the keys that step through
 * the frames one per press (Page Down; releasing the key re-arms it), so each frame is shown in
 * the viewer before the next. The keys work in the table and, while the viewer is shown, in the
 * viewer panel. The steps go through list, which shares the table's selection.
 */
public class ListPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** the frame list rows, selected together with the table rows */
	final JList<Object> list;
	/** set after a step until the key is released */
	boolean advanceBlocked;

	public ListPanel(final JTable table) {
		super(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		list = new JList<Object>(new AbstractListModel<Object>() {
			private static final long serialVersionUID = 1L;

			public int getSize() {
				return table.getRowCount();
			}

			public Object getElementAt(int index) {
				return table.getValueAt(index, 2);
			}
		});
		list.setSelectionModel(table.getSelectionModel());
		table.getActionMap().put("selectNextFrame", new SelectNextAction(this));
		table.getActionMap().put("clearFrameStep", new ClearAction(this));
		InputMap keys = table.getInputMap(JComponent.WHEN_FOCUSED);
		keys.put(KeyStroke.getKeyStroke("pressed PAGE_DOWN"), "selectNextFrame");
		keys.put(KeyStroke.getKeyStroke("released PAGE_DOWN"), "clearFrameStep");
		JComponent viewer = ImageViewer.viewerPanel;
		viewer.getActionMap().put("selectNextFrame", new SelectNextAction(this));
		viewer.getActionMap().put("resetFrameStep", new ResetAction(this));
		keys = viewer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		keys.put(KeyStroke.getKeyStroke("pressed PAGE_DOWN"), "selectNextFrame");
		keys.put(KeyStroke.getKeyStroke("released PAGE_DOWN"), "resetFrameStep");
	}
}
