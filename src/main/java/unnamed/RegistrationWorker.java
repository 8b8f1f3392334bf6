package unnamed;

import javax.swing.SwingWorker;

public class RegistrationWorker extends SwingWorker<Object, Void> {

    final RegistrationPanel panel;

    public RegistrationWorker(RegistrationPanel panel) {
        this.panel = panel;
    }

    @Override
    protected Object doInBackground() {
        throw new UnsupportedOperationException("issue 8");
    }
}
