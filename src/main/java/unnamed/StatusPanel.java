package unnamed;

import javax.swing.JPanel;

class StatusPanel extends JPanel {
}
