package unnamed;

import com.dalrivio.astropixelprocessor.SystemSetup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

/**
 * Writes the console output to text files: a dump of the whole text into a chosen directory, or
 * a continuous log of every new line into the working directory.
 */
public class LogFileWriter {

	private final String started = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	private final StringBuilder pending = new StringBuilder();
	private boolean failed;

	/**
	 * writes text into dir as console&lt;tag&gt;&lt;date&gt;-&lt;count&gt;.txt
	 */
	public void write(String text, File dir, int count, String tag) throws IOException {
		File file = new File(dir, "console" + tag + started + "-" + count + ".txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * appends the inserted text to the continuous log in the working directory once a line ends or
	 * at least limit characters wait
	 */
	public void writeContinuous(JTextArea textArea, DocumentEvent event, int limit) {
		if (failed || SystemSetup.workingDirectory == null) {
			return;
		}
		try {
			pending.append(textArea.getDocument().getText(event.getOffset(), event.getLength()));
			if (pending.length() >= limit || pending.indexOf(System.lineSeparator()) >= 0) {
				File file = new File(SystemSetup.workingDirectory, "console-log-" + started + ".txt");
				try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
					out.write(pending.toString());
				}
				pending.setLength(0);
			}
		} catch (IOException | BadLocationException e) {
			failed = true;
		}
	}
}
