package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nom.tam.fits.FitsException;

/**
 * Modifies the header/metadata/CFA of the viewer's frame or of each chosen file: asks the CFA
 * pattern and the header cards to add or change, loads the frames, changes them and writes them
 * as FITS (the format that keeps the header) to the working directory. Leaves the busy state at
 * the end.
 */
class ImageLoadWorker extends SwingWorker<Void, Void> {

	static final String[] cfaChoices = {"unchanged", "no", "RGGB", "BGGR", "GRBG", "GBRG"};

	final HeaderModifier owner;
	private final File[] files;
	private final Object[] frame;
	private Object[] shown;
	private boolean started;

	ImageLoadWorker(HeaderModifier owner, File[] files, Object[] frame) {
		this.owner = owner;
		this.files = files;
		this.frame = frame;
	}

	@Override
	protected Void doInBackground() throws Exception {
		String[] answer = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<String> cfa = new JComboBox<>(cfaChoices);
			JTextArea cards = new JTextArea(8, 40);
			cards.setFont(AstroPixelProcessor.textAreaFont);
			JTextArea info = HtmlText.createTextArea("CFA pattern of mono and CFA frames, and the header cards to add or change,"
					+ System.lineSeparator() + "one per line as KEY = value / comment (text values in quotes):");
			JPanel panel = new JPanel(new BorderLayout(5, 5));
			panel.add(info, BorderLayout.NORTH);
			panel.add(cfa, BorderLayout.CENTER);
			panel.add(new JScrollPane(cards), BorderLayout.SOUTH);
			if (JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, panel, "modify header/metadata/CFA",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.appIcon) == JOptionPane.OK_OPTION) {
				answer[0] = (String) cfa.getSelectedItem();
				answer[1] = cards.getText();
				owner.progressDialog = new ProgressDialog(AstroPixelProcessor.mainFrame, "modify header/metadata/CFA",
						"modify header/metadata/CFA", true, null);
			}
		});
		if (answer[0] == null) {
			ConsolePanel.writeLine("MODIFY HEADER: cancelled");
			return null;
		}
		started = true;
		int count = files != null ? files.length : 1;
		for (int i = 0; i < count && !isCancelled(); i++) {
			Object[] target = files != null ? RawImageLoader.loadWithDialogs(files[i]) : frame;
			if (target != null) {
				modify(target, answer[0], answer[1]);
				ConsolePanel.writeLine("MODIFY HEADER: " + target[0] + " CFA " + target[22]);
				if (ImagePadder.writeResult(target, "header", true) != null && files == null) {
					shown = target;
				}
			}
			setProgress((i + 1) * 100 / count);
		}
		return null;
	}

	@Override
	protected void done() {
		ImagePadder.finish(this, "ImageLoadWorker", "MODIFY HEADER", started ? owner.progressDialog : null, shown);
	}

	/**
	 * Sets the CFA pattern (entry 22, written as BAYERPAT) of a mono or CFA frame unless cfa is
	 * "unchanged", and adds or replaces the header cards given one per line as KEY = value /
	 * comment: a quoted value or one that is no number or T/F is text.
	 */
	static void modify(Object[] frame, String cfa, String cards) throws FitsException {
		if (!cfa.equals(cfaChoices[0])
				&& (((BufferedImage) frame[1]).getRaster().getNumBands() == 1 || ImagePadder.cfaPattern(frame) != null)) {
			// the mosaic is spread over the bands again by the new pattern
			BufferedImage mosaic = RawImageLoader.collapseCfa(frame);
			frame[22] = cfa;
			frame[1] = cfa.equals("no") ? mosaic : RawImageLoader.expandCfa(mosaic, cfa);
		}
		for (String line : cards.split("\\R")) {
			int equals = line.indexOf('=');
			if (equals < 1) {
				continue;
			}
			String key = line.substring(0, equals).trim().toUpperCase();
			String value = line.substring(equals + 1).trim();
			String comment = null;
			int slash = value.startsWith("'") ? value.indexOf('/', Math.max(1, value.indexOf('\'', 1))) : value.indexOf('/');
			if (slash >= 0) {
				comment = value.substring(slash + 1).trim();
				value = value.substring(0, slash).trim();
			}
			Object parsed = value;
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				parsed = value.substring(1, value.length() - 1);
			} else if (value.equals("T") || value.equals("F")) {
				parsed = value.equals("T");
			} else {
				try {
					parsed = value.matches("[+-]?\\d+") ? (Object) Long.valueOf(value) : Double.valueOf(value);
				} catch (NumberFormatException e) {
					parsed = value;
				}
			}
			FrameWriter.setCard(frame, key, parsed, comment);
		}
	}

}
