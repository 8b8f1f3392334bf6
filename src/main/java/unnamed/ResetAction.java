package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// Keyboard action that allows advancing to the next item again
class ResetAction extends AbstractAction {
    final ListPanel owner;

    ResetAction(ListPanel owner){
        super();
        this.owner = owner;
    }
    @Override public void actionPerformed(ActionEvent e) {
        // Re-arms SelectNextAction so its next trigger advances one item again.
        owner.advanceBlocked = false;
    }
}
