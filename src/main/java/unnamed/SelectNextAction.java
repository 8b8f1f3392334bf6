package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// Keyboard action that selects the next list item, then blocks further advancing until re-armed
class SelectNextAction extends AbstractAction {
    final ListPanel owner;
    SelectNextAction(ListPanel owner){
        super();
        this.owner = owner;
    }
    @Override public void actionPerformed(ActionEvent e) {
        if (!owner.advanceBlocked) {
            int index = owner.list.getSelectedIndex();
            // Only advances while an item follows; with no selection the index is -1, so the first
            // item is chosen.
            if (index < owner.list.getModel().getSize() - 1) {
                owner.list.setSelectedIndex(index + 1);
                owner.list.ensureIndexIsVisible(index + 1);
            }
            // Blocks even at the last item, so holding the key advances one step only.
            owner.advanceBlocked = true;
        }
    }
}
