/*
 * Shows the progress of a long task as a column of category labels with the active one in bold, a
 * progress bar and a note line, plus a Cancel button. A worker calls setCategory, setProgress and
 * setNote. These store the value in a field at once and queue the widget update with
 * SwingUtilities.invokeLater, so the worker may call them from any thread. Cancel sets a volatile
 * flag that the worker reads through isCancelled, runs an optional abort action and disposes the
 * dialog. showAlgorithmResults closes the dialog at the end of a run, first warning about
 * inadmissible results or Heywood cases.
 */
package de.allezo.gui.dialogs;

import de.allezo.gui.util.ProgressMonitor;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphIndicator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class ProgressDialog extends Dialog implements ProgressMonitor {

	private static final Logger log  = Logger.getLogger(ProgressDialog.class);

	
	private JProgressBar progressBar;
	private JLabel noteLabel;
	private JLabel[] categoryLabel;
	
	private String note;
	/**
	 * These mirror the last requested values, and the getters return them because the bar itself
	 * is only updated later on the event thread.
	 */
	private int min, max, progress;
	/**
	 * Written on the event thread by the Cancel action and read through isCancelled, so it is
	 * volatile to let a polling thread see the change.
	 */
	private volatile boolean isCancelled;
	private AbstractAction abortAction;
	
	private String[] categoryStrings;
	
	public ProgressDialog(JFrame parent, String title, String[] categories){
		super(parent);
		init(title,categories);
	}
	
	public ProgressDialog(JDialog parent, String title, String[] categories){
		super(parent);
		init(title,categories);
	}

	private void init(String title, String[] categories) {
		setTitle(title);
		// These must be set before initGUI, which builds the bar from min and max, the note label
		// from note and one label per category.
		min = 0; max = 1;
		note = " ";
		categoryStrings = categories;
		
		initGUI();
		
		// Pack with bold labels so the dialog is wide enough for the highlighted category
		for (int i=0;i<categoryStrings.length;i++) {
			categoryLabel[i].setFont(categoryLabel[i].getFont()
					.deriveFont(Font.BOLD));
		}
		
		pack();
		
		// Fonts go back to plain after packing so no category starts highlighted, while the dialog
		// keeps the bold-sized width.
		for (int i=0;i<categoryStrings.length;i++) {
			categoryLabel[i].setFont(categoryLabel[i].getFont()
					.deriveFont(Font.PLAIN));
		}
		
		setResizable(false);
		centerOnScreen();
	}

	@Override
	public void showAlgorithmResults(Result r,
			ArrayList<GraphIndicator> usedIndicators) {
		if (r == null) return;
		boolean isAdmissible = r.isAdmissible();
		ArrayList<GraphIndicator> indicators = r.getHeywoodIndicators(usedIndicators);
		// An admissible result with no Heywood indicators closes the dialog without any message.
		if (isAdmissible && indicators.size() == 0) {
			this.dispose();
			return;
		}
		StringBuilder sb = new StringBuilder();
			sb.append("The current solution is not admissible. ");
		if (indicators.size() > 0) {
			if (!isAdmissible)
				sb.append("The algorithm returned invalid\nresults. Also, the ");
			else 
				sb.append("The ");
			sb.append("estimates would imply a negative variance of the\n"+
					"measurement error (Heywood cases) of the following indicator(s):");
			for (GraphIndicator i : indicators) 
				sb.append("\n  \t").append(i.getName());
			sb.append("\nUsing a different weighting scheme or modifying the\n"+
					"model might solve this problem.");
		} else sb.append("The algorithm returned invalid results.");
		
		// Blocks until the user closes the warning, and the answer is ignored; the progress dialog
		// is disposed afterwards.
		JOptionPane.showConfirmDialog(this, sb.toString(), 
				"Abnormal algorithm results", JOptionPane.DEFAULT_OPTION, 
				JOptionPane.WARNING_MESSAGE);
		
		this.dispose();
	}

	public void setProgress(int progress) {
		// The value is stored at once for getProgress and copied into a final local so the queued
		// Runnable can use it.
		final int i = this.progress = progress;
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				progressBar.setValue(i);
			}
		});
	}

	public void setNote(String note) {
		final String s = this.note = note;
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				noteLabel.setText(s);
			}
		});
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}

	public int getProgress() {
		return progress;
	}
	
	public int getMinimum() {
		return min;
	}
	
	public int getMaximum() {
		return max;
	}
	
	public void initGUI(){	

		JButton cancel = new JButton("Cancel");
		// setAction takes the button text from this unnamed action, so the text has to be set
		// again afterwards.
		cancel.setAction(new AbstractAction(){
			public void actionPerformed(java.awt.event.ActionEvent e){
				isCancelled = true;
				// The abort action is optional and gets the same event before the dialog is
				// disposed.
				if (abortAction != null)
					abortAction.actionPerformed(e);
				dispose();
			}
		});
		cancel.setText("Cancel");
		
		getContentPane().setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();	
		getContentPane().add(panel,BorderLayout.SOUTH);

		panel.add(cancel);
		
		JPanel infoPanel = new JPanel();
		getContentPane().add(infoPanel,BorderLayout.NORTH);
		BoxLayout boxLayout = new BoxLayout(infoPanel,BoxLayout.Y_AXIS);
		infoPanel.setLayout(boxLayout);
		infoPanel.setBorder(new EmptyBorder(5,10,5,10));
	
		noteLabel = new JLabel(note);		
		noteLabel.setHorizontalAlignment(JLabel.LEFT);
		
		
		categoryLabel = new JLabel[categoryStrings.length];
		for (int i=0;i<categoryStrings.length;i++) {
			categoryLabel[i] = new JLabel(categoryStrings[i]);
			categoryLabel[i].setHorizontalAlignment(JLabel.LEFT);
			infoPanel.add(categoryLabel[i]);
		}
		
		
		progressBar = new JProgressBar(min,max);
		// Left alignment keeps the bar in line with the left-aligned labels in the vertical
		// BoxLayout.
		progressBar.setAlignmentX(0f);
		progressBar.setStringPainted(true);
		
		JPanel progressPanel = new JPanel();
			progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
		progressPanel.setBorder(new EmptyBorder(10,0,10,0));
		progressPanel.add(progressBar);
		
		infoPanel.add(progressPanel);
		infoPanel.add(noteLabel);
		
	}
	
	public void setAbortAction(AbstractAction a){
		this.abortAction = a;
	}
	
	public void setCategory(int categoryIndex){
		// Passing -1 for both bounds makes min >= max true, so the category switch is
		// indeterminate.
		setCategory(categoryIndex,INDETERMINATE_PROGRESS,
				INDETERMINATE_PROGRESS);
	}

	/**
	 * Any min >= max means indeterminate. For example, setCategory(2, 5, 5) starts the bar's
	 * animation, while setCategory(1, 0, 100) sets range 0..100 with value 0. categoryIndex must
	 * index categoryStrings, or the log line throws after the fields have already been reset.
	 */
	public void setCategory(final int categoryIndex, int min, int max) {
		progress = 0;
		final boolean indeterminate = min >= max;
		this.min = indeterminate ? INDETERMINATE_PROGRESS : min;
		this.max = indeterminate ? INDETERMINATE_PROGRESS : max;
		
		log.debug("Switched to category: "+categoryStrings[categoryIndex]);
		
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				if (indeterminate){
					progressBar.setIndeterminate(true);
				} else {
					progressBar.setIndeterminate(false);
					// Inside the Runnable, min and max are the method parameters, which shadow the
					// fields, not the stored field values.
					progressBar.setMinimum(min);
					progressBar.setMaximum(max);
					progressBar.setValue(0);
				}

				for (int i=0;i<categoryStrings.length;i++) {
					categoryLabel[i].setFont(categoryLabel[i].getFont()
							.deriveFont(i == categoryIndex ? Font.BOLD : Font.PLAIN));
				}
			}
		});
	}

	/**
	 * getMinimum and getMaximum return this value while the current category is indeterminate.
	 */
	public static int INDETERMINATE_PROGRESS = -1;

	
}
