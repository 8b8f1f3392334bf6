package unnamed;

import java.io.File;

import javax.swing.SwingWorker;

class ImageLoadWorker extends SwingWorker<Void, Void> {

	ImageLoadWorker(HeaderModifier owner, File[] files, Object[] frame) {
	}

	@Override
	protected Void doInBackground() {
		throw new UnsupportedOperationException("issue 11");
	}

}
