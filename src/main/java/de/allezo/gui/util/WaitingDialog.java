package de.allezo.gui.util;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A small modeless dialog with a message and an indeterminate progress bar. It shows itself when
 * created, from any thread, without blocking; dispose() may come at any time afterwards, also
 * before the dialog has appeared.
 */
@SuppressWarnings("serial")
public class WaitingDialog extends JDialog {

	/** Only read and written on the event dispatch thread. */
	private boolean disposed = false;

	public WaitingDialog(java.awt.Dialog owner, String title, String message) {
		// Modeless, so neither the creating thread nor the owner is blocked.
		super(owner, title, ModalityType.MODELESS);
		showLater(message);
	}

	public WaitingDialog(Frame owner, String title, String message) {
		super(owner, title, ModalityType.MODELESS);
		showLater(message);
	}

	private void showLater(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// dispose may have run before this task. Without this check the dialog would
				// appear after being closed.
				if (disposed) {
					return;
				}
				JPanel panel = new JPanel(new BorderLayout(0, 10));
				panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
				panel.add(new JLabel(message), BorderLayout.NORTH);
				JProgressBar bar = new JProgressBar();
				bar.setIndeterminate(true);
				panel.add(bar, BorderLayout.CENTER);
				setContentPane(panel);
				// Only dispose can close it, not the user.
				setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				setResizable(false);
				pack();
				setLocationRelativeTo(getOwner());
				setVisible(true);
			}
		});
	}

	/**
	 * Closes the dialog on the event dispatch thread, after a pending showLater, so it cannot
	 * reappear.
	 */
	@Override
	public void dispose() {
		if (SwingUtilities.isEventDispatchThread()) {
			// Set before closing, so a showLater still queued does nothing.
			disposed = true;
			super.dispose();
		} else {
			// Queued behind any pending showLater, because the event queue runs in order. The
			// dialog may show briefly but never stays open.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dispose();
				}
			});
		}
	}
}
