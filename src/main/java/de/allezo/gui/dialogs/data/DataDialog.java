/*
 * Runs a step-by-step import wizard in a modal dialog: a clickable strip of steps on top, the
 * active step's panel in the middle, and Cancel, Previous, Next and Finish buttons below. Each
 * step is a Progressable that receives the dialog's current data and matches when its panel is
 * shown and returns possibly changed data when the user moves on, so data and matches carry the
 * state from step to step. Moving forward or back first checks the current step's postcondition,
 * then skips steps whose precondition fails on the current data. Finishing passes the final data
 * and matches to the parent window, while cancelling discards them.
 */
package de.allezo.gui.dialogs.data;

import de.allezo.gui.dialogs.Dialog;
import de.allezo.gui.util.Progressable;
import de.allezo.gui.window.Window;
import de.allezo.model.Data;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * This Dialog contains different {@link Progressable}'s to show them into this
 * window. This Dialog is used for importing data.
 * 
 */
public class DataDialog extends Dialog implements ActionListener {

	private static final Logger log = Logger.getLogger(DataDialog.class);

	private final Window parent;
	private final ProgressList progressList;

	/**
	 * Working copy of the data being imported; it is null when the dialog is opened without data,
	 * until a step supplies some.
	 */
	private Data data;
	/**
	 * Indicator matches between the project and the data; setData always replaces them together
	 * with data.
	 */
	private int[] matches;

	private JPanel centerPanel;
	private JButton previousButton, nextButton, finishButton;

	private static final String CANCEL = "Cancel", NEXT = "Next",
			PREVIOUS = "Previous", FINISH = "Finish", SKIP = "Skip";

	private static final Color ACTIVE_COLOR = new Color(245, 245, 245),
			INACTIVE_COLOR = new Color(230, 230, 230);

	public DataDialog(Window parent, Data d) {
		super(parent);
		this.parent = parent;

		// The given data is cloned so the steps edit a copy; the caller's object is only replaced
		// when Finish hands the copy back. matches pairs the project's used indicators with the
		// data's indicators.
		if (d != null) {
			this.data = d.clone();
			this.matches = Data.matchIndicators(parent.getCurrentProject()
					.getUsedIndicators(), data.getIndicators());
		}

		setTitle("Import data");
		setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		setLayout(new BorderLayout());

		// The dialog is sized before the ProgressList is built, because the list divides the
		// dialog's width among its steps.
		setSizeByScreenSize(0.8);
		centerOnScreen();
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// With initial data the wizard has four steps, including indicator substitution; without
		// data that step is left out, giving three.
		if (data != null) {
			progressList = new ProgressList(this, new ProgressItem(
					"Select file", new ImportDataTab(this)),
					new ProgressItem("Missing values", new MissingValueTab()),
					new ProgressItem("Substitution",
							new IndicatorSubstitutionTab(parent)),
					new ProgressItem("Summary", new SummaryImportDataTab(parent,
							this)));

		} else {
			progressList = new ProgressList(this, new ProgressItem(
					"Select file", new ImportDataTab(this)),
					new ProgressItem("Missing values", new MissingValueTab()),
					new ProgressItem("Summary", new SummaryImportDataTab(parent,
							this)));

		}

		init();
	}

	private void init() {
		add(progressList, BorderLayout.NORTH);

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		centerPanel.setBorder(BorderFactory.createTitledBorder(""));
		add(centerPanel, BorderLayout.CENTER);

		JPanel bottom = new JPanel(new BorderLayout());

		JPanel westBottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton cancelButton = new JButton(CANCEL);
		cancelButton.addActionListener(this);
		westBottom.add(cancelButton);

		bottom.add(westBottom, BorderLayout.WEST);

		JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		previousButton = new JButton(PREVIOUS);
		previousButton.addActionListener(this);
		east.add(previousButton);

		nextButton = new JButton(NEXT);
		nextButton.addActionListener(this);
		east.add(nextButton);

		finishButton = new JButton(FINISH);
		finishButton.addActionListener(this);
		east.add(finishButton);

		bottom.add(east, BorderLayout.EAST);

		add(bottom, BorderLayout.SOUTH);

		// Sets the button states and shows the first step's panel once all components exist.
		updatePanel();
	}

	private void reloadCenterPanel() {

		final Progressable p = progressList.getActiveProgress()
				.getProgressable();

		log.debug("Progressabel active = " + progressList.getActiveProgress().name);

		// The panel swap is queued on the event thread. p is fixed now, but data and matches are
		// read when the task runs, so the step receives any setData made before then.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				centerPanel.removeAll();
				centerPanel.add(p.getPanel(data, matches), BorderLayout.CENTER);
				centerPanel.validate();
				centerPanel.repaint();
			}
		});
	}

	private void updatePanel() {
		finishButton.setName(progressList.hasNext() ? SKIP : FINISH);

		finishButton.setEnabled(true);
		// Next and Previous are enabled only when a step exists in that direction; Finish stays
		// enabled throughout.
		nextButton.setEnabled(progressList.hasNext());
		previousButton.setEnabled(progressList.hasPrevious());

		reloadCenterPanel();
	}

	/**
	 * Sets the data which will be shown.
	 * 
	 * @param d
	 *            The data.
	 */
	public void setData(Data d, int[] m) {
		data = d;
		matches = m;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// The active step is read before moving, so its data is collected before the list changes
		// steps.
		Progressable p = progressList.getActiveProgress().getProgressable();

		switch (e.getActionCommand()) {

		case NEXT:
			// Copies the step's result into the dialog first, so the precondition check in next()
			// sees the updated data.
			setData(p.getData(), p.getMatches());
			progressList.next();
			break;

		case PREVIOUS:
			setData(p.getData(), p.getMatches());
			progressList.previous();
			break;

		case SKIP:
		case FINISH:
			// Before the last step, Finish or Skip jumps straight to the last step instead of
			// closing. Only when the wizard is already on the last step are data and matches
			// handed to the parent and the dialog closed.
			if (progressList.hasNext()) {
				setData(p.getData(), p.getMatches());
				progressList.last();
				break;
			}

			parent.setData(data, matches);
			dispose();
			break;

		case CANCEL:
			// Closes without calling parent.setData, so the parent keeps its previous data.
			dispose();
			break;

		default:
			break;
		}
	}

	/**
	 * A panel with different steps on an import process with the active one.
	 * When you click one it becomes the active one.
	 * 
	 */
	@SuppressWarnings("serial")
	private class ProgressList extends JPanel {

		/**
		 * Steps in display order; progressPanel holds each step's strip tile at the same index,
		 * and activeItem indexes both arrays.
		 */
		private final ProgressItem[] progressItems;
		private final JPanel[] progressPanel;
		private int activeItem;

		private final ProgressList progressList = this;
		private final DataDialog dataDialog;

		public ProgressList(DataDialog dataDialog, ProgressItem... progressItems) {
			this.dataDialog = dataDialog;
			log.debug(progressItems.length + " progressItems");
			this.progressItems = progressItems;
			this.progressPanel = new JPanel[progressItems.length];
			this.activeItem = 0;
			this.setLayout(new FlowLayout(FlowLayout.LEFT));

			createProgressPanel();
			refresh();
		}

		private void createProgressPanel() {

			JPanel container = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 2, 0, 2);

			// Each step gets an equal share of the dialog's width at build time; with a 1000-pixel
			// dialog and four steps, every tile is 250 pixels wide.
			int width = dataDialog.getWidth() / progressItems.length;

			for (int i = 0; i < progressItems.length; i++) {

				final int index = i;
				ProgressItem p = progressItems[i];

				JPanel item = new JPanel(new GridBagLayout());
				GridBagConstraints panelCon = new GridBagConstraints();
				panelCon.gridx = 0;
				panelCon.gridy = 0;
				panelCon.anchor = GridBagConstraints.CENTER;
				panelCon.insets = new Insets(2, 0, 2, 0);

				item.setPreferredSize(new Dimension(width, 35));
				item.setMaximumSize(new Dimension(width, 35));
				item.setMinimumSize(new Dimension(width, 35));

				if (i == activeItem) {
					item.setBackground(ACTIVE_COLOR);
				} else {
					item.setBackground(INACTIVE_COLOR);
				}

				progressPanel[i] = item;

				JLabel info = new JLabel(p.name);
				item.add(info, panelCon);
				info.setHorizontalTextPosition(JLabel.CENTER);
				info.setVerticalTextPosition(JLabel.CENTER);

				// A click on a tile jumps to that step only if three things hold: the current
				// step's postcondition, non-null data from the current step, and the target's
				// precondition. The precondition is tested on the dialog's data before the current
				// step's data is copied in.
				item.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {

						Progressable p = progressList
								.getActiveProgress().getProgressable();

						if (!p.postConditionSatisfied()) {
							return;
						}

						if (p.getData() != null && progressList.progressItems[index].progressable
								.preconditionSatisfied(data)) {
							dataDialog.setData(p.getData(), p.getMatches());
							activeItem = index;
							progressList.refresh();
							dataDialog.updatePanel();
						}
					}

				});

				// The last tile gets a wider right inset than the others.
				if ((i + 1) == progressItems.length) {
					gbc.insets = new Insets(0, 2, 0, 4);
				}

				container.add(item, gbc);
				gbc.gridx++;
			}

			add(container);
		}

		/**
		 * Highlights the active tile and disables every other tile together with its labels.
		 */
		private void refresh() {
			for (int i = 0; i < progressPanel.length; i++) {
				progressPanel[i].setBackground(i == activeItem ? ACTIVE_COLOR
						: INACTIVE_COLOR);
				progressPanel[i].setEnabled(i == activeItem);
				for (Component c : progressPanel[i].getComponents()) {
					c.setEnabled(i == activeItem);
				}
			}

		}

		public boolean hasNext() {

			return ((activeItem + 1) < progressItems.length);
		}

		public boolean hasPrevious() {

			return (activeItem > 0);
		}

		/**
		 * Moves back one step, but stays put if the current step's postcondition fails. A step
		 * whose precondition fails is skipped by recursing, though only while another step lies
		 * further back, so step 0 is taken even if its precondition fails.
		 */
		public void previous() {
			if (!progressItems[activeItem].progressable
					.postConditionSatisfied()) {
				return;
			}

			activeItem--;

			if (!progressItems[activeItem].progressable
					.preconditionSatisfied(data) && hasPrevious()) {
				previous();
				return;
			}

			refresh();
			dataDialog.updatePanel();
		}

		/**
		 * Works like previous in the other direction. For example, with four steps at index 1,
		 * activeItem becomes 2. If step 2's precondition fails, the recursive call checks step 2's
		 * postcondition and moves to 3, which is kept even if its own precondition fails because
		 * no step follows.
		 */
		public void next() {
			if (!progressItems[activeItem].progressable
					.postConditionSatisfied()) {
				return;
			}

			activeItem++;

			if (!progressItems[activeItem].progressable
					.preconditionSatisfied(data) && hasNext()) {
				next();
				return;
			}

			refresh();
			dataDialog.updatePanel();
		}

		/**
		 * Jumps to the final step without checking the preconditions of the steps in between.
		 */
		public void last() {
			if (!progressItems[activeItem].progressable
					.postConditionSatisfied()) {
				return;
			}

			activeItem = progressItems.length - 1;

			refresh();
			dataDialog.updatePanel();
		}

		public ProgressItem getActiveProgress() {
			return progressItems[activeItem];
		}
	}

	/**
	 * Pairs the label shown in the strip with the Progressable that supplies the step's panel and
	 * data.
	 */
	private class ProgressItem {
		private final String name;
		private final Progressable progressable;

		public ProgressItem(String name, Progressable progressable) {
			this.name = name;
			this.progressable = progressable;
		}

		public Progressable getProgressable() {
			return progressable;
		}

	}
}
