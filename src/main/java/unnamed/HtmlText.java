/*
 * Wraps text in a non-editable JTextArea in the application's text font, light cyan on dark gray;
 * ImageLoadWorker puts one above its dialog fields.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JTextArea;

/**
 * Builds the read-only dark message area that the dialogs show.
 */
public class HtmlText {

	public static JTextArea createTextArea(String text) {
		// Line wrap stays off by default, so the text's own line separators set the rows and the
		// longest line sets the preferred width.
		JTextArea tArea = new JTextArea(text);
		tArea.setMargin(new Insets(5, 5, 5, 5));
		tArea.setEditable(false);
		tArea.setFont(AstroPixelProcessor.textAreaFont);
		tArea.setBackground(Color.DARK_GRAY);
		tArea.setForeground(new Color(204, 255, 255));
		return tArea;
	}
}
