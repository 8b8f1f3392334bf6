package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.SwingWorker;

/**
 * Plays the named tune, the resource tune-&lt;name&gt;.wav, until it ends or the task is
 * cancelled. Without a sound device the tune is skipped with a console line.
 */
public class TunePlaybackTask extends SwingWorker<Void, Void> {

	final String tuneName;

	public TunePlaybackTask(String tuneName) {
		this.tuneName = tuneName;
	}

	/**
	 * Plays the chosen tune when a long-running task has finished and sound on completion is set.
	 */
	public static void playOnCompletion() {
		if (AstroPixelProcessor.soundOnCompletion) {
			new TunePlaybackTask(AstroPixelProcessor.tuneName).execute();
		}
	}

	@Override
	protected Void doInBackground() throws Exception {
		try (Clip clip = AudioSystem.getClip()) {
			clip.open(AudioSystem.getAudioInputStream(
					new BufferedInputStream(TunePlaybackTask.class.getResourceAsStream("/tune-" + tuneName + ".wav"))));
			clip.start();
			try {
				Thread.sleep(Math.max(1, clip.getMicrosecondLength() / 1000));
			} catch (InterruptedException e) {
				clip.stop();
			}
		} catch (Exception | LinkageError e) {
			ConsolePanel.writeLine("SOUND : unable to play " + tuneName + ": " + e.getMessage());
		}
		return null;
	}
}
