package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

/**
 * The processing run over the lights of the frame list.
 */
public class ProcessingTask extends SwingWorker<Void, Void> implements PropertyChangeListener {

	public ProcessingTask(boolean renormalize, Object arg2, Object arg3, boolean arg4, boolean arg5, boolean arg6,
			boolean arg7, Object arg8, Object arg9, boolean arg10) {
	}

	@Override
	protected Void doInBackground() {
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		throw new UnsupportedOperationException("issue 6");
	}
}
