package de.allezo.gui.window;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows messages in the {@link StatusBar}; it may be called from any thread. A message with a
 * duration is replaced by StatusBar.DEFAULT_MESSAGE when it runs out, unless a newer message came
 * in the meantime.
 */
public class StatusBarMessageHandler {

	private final StatusBar statusBar;

	/** The timer of the last timed message; only used on the event dispatch thread. */
	private Timer timer;

	public StatusBarMessageHandler(StatusBar statusBar) {
		this.statusBar = statusBar;
	}

	/**
	 * Shows the message until another one replaces it.
	 */
	public void showMessage(final String message) {
		// Always queued, even on the event dispatch thread, so messages take effect in call order.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Stops the previous timer, so it cannot overwrite this message later.
				stopTimer();
				statusBar.setMessage(message);
			}
		});
	}

	/**
	 * Shows the message for the given time, then clears the status bar.
	 */
	public void showMessage(final String message, final int durationMillis) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				stopTimer();
				statusBar.setMessage(message);
				// Swing timers fire on the event dispatch thread, so the status bar is only
				// touched there.
				timer = new Timer(durationMillis, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						statusBar.setMessage(StatusBar.DEFAULT_MESSAGE);
					}
				});
				// Fires once, replacing the message a single time.
				timer.setRepeats(false);
				timer.start();
			}
		});
	}

	private void stopTimer() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}
}
