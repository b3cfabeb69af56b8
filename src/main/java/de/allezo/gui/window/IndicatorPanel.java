/*
 * Shows the indicators of a loaded data set in a titled, scrollable list, with a header label
 * naming the file and a button below that switches between alphabetical and original order.
 * setData fills or empties the list, and setModel supplies the graph model. The cell renderer
 * reads that model on every paint. An indicator whose name is already attached to any graph node
 * gets a tick icon and grey text. All others get a cross icon.
 */
package de.allezo.gui.window;

import de.allezo.gui.control.IndicatorTransferHandler;
import de.allezo.model.Data;
import de.allezo.model.Model;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;
import de.allezo.util.Environment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class IndicatorPanel extends JPanel {

	private static final Logger log = Logger.getLogger(IndicatorPanel.class);

	/**
	 * Read by the renderer on every paint. It stays null until setModel is called, and while it is
	 * null every indicator is drawn with the cross icon.
	 */
	private Model model;
	private final IndicatorList list;
	private final JLabel label;
	private final JButton sortIndicatorsButton;

	public IndicatorPanel(IndicatorTransferHandler transferHandler) {
		setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Indicators", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		setLayout(new BorderLayout());
		label = new JLabel("");
		list = new IndicatorList(transferHandler);
		list.setCellRenderer(new GraphIndicatorRenderer());

		sortIndicatorsButton = new JButton("Sort indicators alphabetically");
		sortIndicatorsButton.setFocusable(false);
		sortIndicatorsButton.addActionListener(new ActionListener() {
			// The sort state lives only in this listener and starts false to match the button's
			// first text. Each click flips it, sets the list's sort mode, refreshes the list and
			// swaps the caption, so the button always names the next action.
			private boolean sorted = false;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!sorted) {
					list.setSortMode(true);
					list.refreshData();
					sortIndicatorsButton.setText("List indicators in original order");
					sorted = true;
				} else {
					list.setSortMode(false);
					list.refreshData();
					sortIndicatorsButton.setText("Sort indicators alphabetically");
					sorted = false;
				}

			}
		});

		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane listPane = new JScrollPane(list);
		listPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		setLayout(new BorderLayout());
		add(label, BorderLayout.NORTH);
		add(listPane, BorderLayout.CENTER);
		add(sortIndicatorsButton, BorderLayout.SOUTH);
		setVisible(true);
	}

	/**
	 * Returns the indicator list
	 */
	public JList<GraphIndicator> getList() {
		return list;
	}

	/**
	 * Delegates to setData(null), which empties both the list and the header label.
	 */
	public void clearData() {
		setData(null);
	}

	public void setModel(Model model) {
		this.model = model;
		list.setModel(model);
		// The repaint is queued on the event dispatch thread so the cells are drawn again against
		// the new model's graph and their tick and cross marks follow it.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				repaint();

			}
		});
	}

	public void setData(Data data) {
		log.debug("IndicatorPanel: Setting new data");
		if (data != null) {
			list.setIndicators(data);
			// The header reads as the file name followed by its creation value in parentheses.
			label.setText(data.getFilename() + " (" + data.getDateOfCreation() + ")");
		} else {
			list.clearList();
			label.setText("");
		}
	}

	/**
	 * A single label is reused for every cell, as Swing renderers do. It is set opaque so the
	 * selection and list background colours actually show.
	 */
	private class GraphIndicatorRenderer extends JLabel implements ListCellRenderer<GraphIndicator> {

		protected ImageIcon				usedIcon;
		protected ImageIcon 			unusedIcon;

		public GraphIndicatorRenderer() {
			usedIcon = new ImageIcon(Environment.getResource("icons/tick.png"));
			unusedIcon = new ImageIcon(Environment.getResource("icons/cross.png"));
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(
				JList<? extends GraphIndicator> list, GraphIndicator indicator,
				int index, boolean isSelected, boolean cellHasFocus) {

			// Reset on each call because the same label is reused for every cell. Without this, a
			// tick from the previous cell would carry over.
			setIcon(unusedIcon);
			setText(indicator.getName());

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}


			// Indicators are matched by name, not identity, across every node of the graph. The
			// first match returns at once and its light grey overrides the selection foreground
			// set above. The cost for each cell grows with the number of nodes times their
			// indicators.
			if (model != null) {
				ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();

				for (GraphNode n : nodes) {

					for (GraphIndicator otherIndicator : n.getIndicators()) {

						if (otherIndicator.getName().equals(indicator.getName())) {
							setIcon(usedIcon);
							setForeground(Color.LIGHT_GRAY);
							return this;
						}
					}

				}
			}

			return this;
		}

	}

}
