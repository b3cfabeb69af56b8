/*
 * Lets the user choose whether the data is split into subgroups, pick the grouping indicator and
 * edit the subgroup rows, writing every change straight into the shared Data object. getPanel
 * stores the data and matches, clears the panel and calls init, which builds the north panel
 * (yes/no radio buttons and indicator combo box) and then the center panel (scrollable subgroup
 * rows plus add and automatic-grouping buttons). Text fields push their content into their
 * Subgroup through SubgroupDocumentListener, while the add, delete and automatic buttons change
 * the Data's subgroup list and then rebuild all rows with refreshSubgroupList.
 * postConditionSatisfied checks each subgroup's syntax when subgrouping is chosen.
 */
package de.allezo.gui.dialogs.data;

import de.allezo.gui.util.Progressable;
import de.allezo.model.Data;
import de.allezo.model.Data.Subgroup;
import de.allezo.model.Data.Subgroup.SubgroupType;
import de.allezo.model.graph.GraphIndicator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * JPanel, which displays a subgroups tab for the {@link DataDialog}
 * 
 *
 */
public class SubgroupsTab extends JPanel implements Progressable, ActionListener {

	/**
	 * Default logger of this class
	 */
	private static final Logger log = Logger.getLogger(SubgroupsTab.class);
	
	/**
	 * Data, which contains raw and EDA data
	 * 
	 * @see Data
	 */
	private Data data;
	
	/**
	 * Matches, which refer the raw data columns to the import data columns
	 * 
	 */
	private int[] matches;
	
	/**
	 * Panel, which contains all information about the subgroups
	 * 
	 */
	private JPanel subgroups;
	
	/**
	 * Container, which contains all defined subgroups
	 * 
	 */
	private JPanel subgroupsContainer;
	
	/**
	 * Button to add an interval subgroup
	 * 
	 */
	private JButton addIntervalSubgroup;
	
	/**
	 * Button to add a discrete subgroup
	 * 
	 */
	private JButton addDiscreteSubgroup;
	
	/**
	 * Dropdown menu to select the grouping variable
	 * 
	 */
	private JComboBox<GraphIndicator> variables;
	
	/**
	 * Reference to this panel
	 * 
	 */
	private final SubgroupsTab subgroupsTab = this;

	
	/**
	 * Initializes the GUI
	 * 
	 */
	public void init(){
		// Requires data to be set first, as getPanel does. The north row gets weighty 0.1 and the
		// center row 0.7, so the center panel takes most of the extra height.
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.weighty = 0.1;
		gbc.weightx = 0.5;
		gbc.insets = new Insets(5, 5 , 5, 5);
		
		add(getNorthPanel(), gbc);
		gbc.gridy++;
		gbc.weighty = 0.7;
		add(getCenterPanel(), gbc);

		// Must run after both panels exist: it touches variables, built in getNorthPanel, and
		// subgroupsContainer, built by refreshSubgroupList through getCenterPanel; calling it
		// earlier would hit null fields.
		setSubgroupsEnabled(data.hasSubgroups());

	}
	
	/**
	 * Generates the north panel, which contains all important subgroup information
	 */
	private JPanel getNorthPanel(){
		JPanel northPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 0.3;
		gbc.weightx = 0.2;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.insets = new Insets(10, 10, 0, 0);
		
		northPanel.setBackground(new Color(230, 230, 230));
		
		JLabel info = new JLabel("Divide the data into subgroups:");
		northPanel.add(info, gbc);
		gbc.gridx++;
		gbc.weightx = 0.8;
		gbc.insets = new Insets(10, 0, 0, 0);
		// The ButtonGroup keeps exactly one of the two selected; their action commands "no" and
		// "yes" are handled by this class's actionPerformed, and the initial selection mirrors
		// data.hasSubgroups().
		ButtonGroup group = new ButtonGroup();
		JRadioButton no = new JRadioButton("No");
		no.addActionListener(this);
		no.setActionCommand("no");
		no.setSelected(!data.hasSubgroups());
		northPanel.add(no, gbc);
		gbc.gridy++;
		gbc.weighty = 0.3;
		gbc.insets = new Insets(0, 0, 0, 0);
		JRadioButton yes = new JRadioButton("Yes");
		yes.addActionListener(this);
		yes.setActionCommand("yes");
		yes.setSelected(data.hasSubgroups());
		northPanel.add(yes, gbc);
		group.add(no);
		group.add(yes);
	
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weighty = 0.3;
		gbc.weightx = 0.2;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.insets = new Insets(10, 10, 0, 0);
		JLabel info2 = new JLabel("Select grouping variable:");
		northPanel.add(info2, gbc);
		
		// Indicators are inserted by index, so the combo box lists them in the same order as
		// data.getIndicators().
		DefaultComboBoxModel<GraphIndicator> indicatorModel = new DefaultComboBoxModel<GraphIndicator>();
		for (int i = 0; i < data.getIndicators().size(); i++)
			indicatorModel.insertElementAt(data.getIndicators().get(i), i);
		
		variables = new JComboBox<GraphIndicator>(indicatorModel);
		log.error("Grouping Indicator: " + data.getGroupingIndicator());
		// The selection is set before the ItemListener is attached, so showing the stored grouping
		// indicator does not write it back to data.
		variables.setSelectedItem(data.getGroupingIndicator());
		variables.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A selection change fires two events, DESELECTED for the old item and SELECTED
				// for the new one; only SELECTED updates the grouping indicator.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					log.error("SELECTED");
					data.setGroupingIndicator((GraphIndicator) variables.getSelectedItem());
				} else {
					log.error("DESELECTED");
				}
			}
		});
		
		gbc.gridx++;
		gbc.weightx = 0.8;
		gbc.insets = new Insets(10, 0, 0, 0);
		northPanel.add(variables, gbc);
		
		return northPanel;		
	}
	
	/**
	 * Generates the main panel, which contains the full size subgroup table etc.
	 */
	public JPanel getCenterPanel(){
		JPanel centerPanel = new JPanel(new GridBagLayout());
		centerPanel.setBackground(new Color(230, 230, 230));
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.weighty = 0.1;
		gbc.weightx = 0.5;
		gbc.insets = new Insets(10, 10 , 0, 0);
		
		JLabel info = new JLabel("Define subgroups:");
		centerPanel.add(info, gbc);
		
		gbc.gridy++;
		gbc.insets = new Insets(0, 10 , 0, 0);
		gbc.weighty = 0.8;
		gbc.fill = GridBagConstraints.BOTH;
		
		// getSubgroupsPanel creates the subgroups and subgroupsContainer panels and fills the
		// rows, so it has to run before setSubgroupsEnabled is called from init.
		centerPanel.add(getSubgroupsPanel(), gbc);


		/*
		 * Add the buttons to add a subgroup
		 */
		
		gbc.gridy++;
		gbc.weighty = 0.1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		
		addIntervalSubgroup = new JButton("Add interval subgroup");
		addIntervalSubgroup.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// A new subgroup starts with three empty strings; refreshing the list makes its
				// row appear with placeholders showing.
				data.addSubgroup(new Subgroup("", "", "", SubgroupType.INTERVAL));
				subgroupsTab.refreshSubgroupList();
			}
		});
		
		addDiscreteSubgroup= new JButton("Add discrete subgroup");
		addDiscreteSubgroup.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				data.addSubgroup(new Subgroup("", "", "", SubgroupType.DISCRETE));
				subgroupsTab.refreshSubgroupList();
			}
		});
		
		JButton automaticGrouping = new JButton("Automatic grouping");
		automaticGrouping.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// The Data's subgroups are replaced by automaticSubgrouping only after the user
				// confirms; the enabled state is reapplied after the refresh because the rebuilt
				// rows start enabled.
				int answer = JOptionPane.showConfirmDialog(subgroupsTab, 
						"All subgroups will be vanished.\nWould you like to continue?", 
						"Confirm automatic grouping", 
						JOptionPane.YES_NO_OPTION);
				
				if(answer == JOptionPane.YES_OPTION) {
					log.debug("Yes");
					
					data.removeAllSubgroups();
					data.automaticSubgrouping();
					subgroupsTab.refreshSubgroupList();
					subgroupsTab.setSubgroupsEnabled(data.hasSubgroups());
				}
			}
		});
		
		// The three buttons share one row in their own panel, which fills the last row of the
		// center panel.
		JPanel buttons = new JPanel(new GridBagLayout());
		GridBagConstraints buttonGbc = new GridBagConstraints();
		buttonGbc.gridx = 0;
		buttonGbc.gridy = 0;			
		buttonGbc.weightx = 0.5;
		buttonGbc.anchor = GridBagConstraints.FIRST_LINE_START;
		
		buttons.setBackground(new Color(230, 230, 230));
		buttons.add(addIntervalSubgroup, buttonGbc);
		buttonGbc.gridx++;
		buttons.add(addDiscreteSubgroup, buttonGbc);
		buttonGbc.gridx++;
		buttons.add(automaticGrouping, buttonGbc);
		centerPanel.add(buttons, gbc);
		
	
		return centerPanel;		
	}

	
	/**
	 * Refreshes the subgroup list
	 * 
	 */
	private void refreshSubgroupList(){
		
		// Rebuilds the whole list from data.getSubgroups() rather than updating it: each row holds
		// an index label, a from (or value) field, a to field for intervals only, a name field and
		// a delete button.
		subgroups.removeAll();
		
		subgroupsContainer = new JPanel(new GridBagLayout());	
		GridBagConstraints sCon = new GridBagConstraints();
		sCon.gridx = 0;
		sCon.gridy = 0;
		sCon.anchor = GridBagConstraints.FIRST_LINE_START;
		sCon.fill = GridBagConstraints.HORIZONTAL;
		sCon.weightx = 1;
		sCon.weighty = 1;
		subgroups.add(subgroupsContainer, sCon);
	
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.weighty = 0.2;
		gbc.weightx = 0.1;
		gbc.insets = new Insets(1, 1 , 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		for (int i = 0; i < data.getSubgroups().size(); i++) {
			final Subgroup sg = data.getSubgroups().get(i);

			// Shows the zero-based position, the same numbering that postConditionSatisfied
			// reports, so the error message points at these labels.
			JLabel groupNumber = new JLabel(i + "");
			groupNumber.setHorizontalTextPosition(JLabel.CENTER);
			groupNumber.setVerticalTextPosition(JLabel.CENTER);
			subgroupsContainer.add(groupNumber, gbc);
			
			gbc.gridx++;
			gbc.weightx = 0.3;
			final PlaceholderTextField fromText = new PlaceholderTextField(sg.getFrom(), 10);
			// Each field's listener holds its Subgroup and the attribute key it writes, so typing
			// updates the model without any save step.
			fromText.getDocument().addDocumentListener(new SubgroupDocumentListener(sg, "from"));
			if(sg.isDiscrete())
				fromText.setPlaceholder("value");
			else
				fromText.setPlaceholder("from");
			subgroupsContainer.add(fromText, gbc);
			
			// gridx advances even for discrete subgroups, leaving the to column empty so name and
			// delete stay aligned with interval rows.
			gbc.gridx++;
			if (sg.isInterval()) {
				final PlaceholderTextField toText = new PlaceholderTextField(sg.getTo(), 10);
				toText.setPlaceholder("to");
				toText.getDocument().addDocumentListener(new SubgroupDocumentListener(sg, "to"));
				subgroupsContainer.add(toText, gbc);
			}
			
			gbc.gridx++;
			final PlaceholderTextField nameText = new PlaceholderTextField(sg.getName(), 10);
			nameText.setPlaceholder("name");
			nameText.getDocument().addDocumentListener(new SubgroupDocumentListener(sg, "name"));
			subgroupsContainer.add(nameText, gbc);
			
			gbc.gridx++;
			JButton deleteSubgroup = new JButton("Delete");
			deleteSubgroup.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					// sg is the final copy captured for this row, so the button removes the
					// subgroup object it was built for, whatever its current position.
					data.removeSubgroup(sg);
					subgroupsTab.refreshSubgroupList();				
				}
			});
			subgroupsContainer.add(deleteSubgroup, gbc);
				
			gbc.gridx = 0;
			gbc.gridy++;
		}
		
		subgroups.revalidate();
		subgroups.repaint();

	}
	
	/**
	 * Generates the panel, which contains all defined subgroups
	 * 
	 * @return Generated panel
	 */
	private JComponent getSubgroupsPanel(){
		// subgroups has to be assigned before refreshSubgroupList runs, since that method starts
		// by clearing it.
		JScrollPane sp = new JScrollPane();
		subgroups = new JPanel(new GridBagLayout());
		refreshSubgroupList();
	
		sp.setViewportView(subgroups);
		return sp;
	}
	

	/**
	 * Generates a combo box model for the grouping indicator dropdown
	 * @return {@link DefaultComboBoxModel<GraphIndicator>} with all raw data indicators
	 */
	public DefaultComboBoxModel<GraphIndicator> mkModel() {
		// Builds a fresh model on every call, filled in indicator order exactly like the combo box
		// model in getNorthPanel.
		DefaultComboBoxModel<GraphIndicator> model = new DefaultComboBoxModel<GraphIndicator>();
		for (int i = 0; i < data.getIndicators().size(); i++)
			model.insertElementAt(data.getIndicators().get(i), i);
		
		return model;
		
	}
	
	/**
	 * Sets the subgrouping enabled
	 * 
	 * @param enabled Enable subgrouping?
	 */
	public void setSubgroupsEnabled(boolean enabled) {
		variables.setEnabled(enabled);
		// Only the components present right now are switched; rows added later by
		// refreshSubgroupList are enabled until this runs again.
		for(Component c : subgroupsContainer.getComponents())
			c.setEnabled(enabled);
		
		// The radio buttons and the automatic grouping button are not switched here, so they stay
		// usable when subgrouping is off.
		addIntervalSubgroup.setEnabled(enabled);
		addDiscreteSubgroup.setEnabled(enabled);
	}

	public Data getData() {
		return data;
	}
	
	@Override
	public int[] getMatches() {
		return matches;
	}
	
	@Override
	public JPanel getPanel(Data d, int[] matches) {
		// removeAll is needed because init adds the north and center panels again; without it each
		// call would stack another copy of them.
		data = d;
		this.matches = matches;
		removeAll();
			
		init();
				
		return this;
	}
	
	@Override
	public boolean preconditionSatisfied(Data d) {
		// Only raw data enables this tab; null data or a null data type fails the check.
		if(d != null && d.getDataType() != null && d.getDataType().equals(Data.DataType.RAW))
			return true;
		return false;
	}

	@Override
	public boolean postConditionSatisfied() {
		// Collects the zero-based positions of faulty subgroups; for example, if subgroups 1 and 2
		// fail syntaxCorrect, indices becomes [1, 2] and the message shows "[1, 2]". With
		// subgrouping switched off nothing is collected and the check passes.
		ArrayList<Integer> indices = new ArrayList<Integer>();
		int i = 0;
		for(Subgroup sg : data.getSubgroups()){
			// Subgroups are checked only when the user chose subgrouping.
			if(data.hasSubgroups() && !sg.syntaxCorrect()){
				indices.add(i);
			}
			i++;
		}
		
		if(indices.size() == 0)
			return true;
		
		StringBuilder sb = new StringBuilder();
		sb.append("The following subgroups contain syntax problems:\n");
		sb.append(indices.toString());
		sb.append("\n");
		sb.append("Possible solutions:\n");
		sb.append("\t\t\tName of subgroup undefined\n");
		sb.append("\t\t\tIntervals are not numeric\n");
		
		// Shows a modal error dialog on this tab, then reports failure.
		JOptionPane.showMessageDialog(this, sb.toString(), "Subgroup error", JOptionPane.ERROR_MESSAGE);
		
		return false;
	}

	public void actionPerformed(ActionEvent e) {
		// Only the two radio button commands are handled; the view and the Data flag are set
		// together so they stay in step.
		switch (e.getActionCommand()) {
		case "no":
			setSubgroupsEnabled(false);
			data.setHasSubgroups(false);
			break;
		case "yes":
			setSubgroupsEnabled(true);
			data.setHasSubgroups(true);
			break;
		}
	}

	/**
	 * Represents document listener for the subgroup section
	 *
	 * @see DocumentListener
	 */
	public class SubgroupDocumentListener implements DocumentListener {

		/**
		 * Attribute key handed to Subgroup.setAttribute, one of "from", "to" or "name" as passed
		 * in refreshSubgroupList.
		 */
		private final String cmd;
		private final Subgroup sg;
		
		public SubgroupDocumentListener(Subgroup sg, String cmd) {
			this.sg = sg;
			this.cmd = cmd;
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			log.debug("Inserted");
			try {
				// Reads the whole document instead of the inserted piece, so the subgroup always
				// holds the field's full current text; the other two callbacks do the same.
				updateSubgroup(e.getDocument().getText(0, e.getDocument().getLength()));
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}			
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			log.debug("Removed");
			try {
				updateSubgroup(e.getDocument().getText(0, e.getDocument().getLength()));
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			log.debug("Changed");
			try {
				updateSubgroup(e.getDocument().getText(0, e.getDocument().getLength()));
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}

		private void updateSubgroup(String text) {
			log.debug(text);
			sg.setAttribute(cmd, text);
		}
		
	}
	
	/**
	 * A text field with a placeholder inside
	 *
	 * @see JTextField
	 */
	public class PlaceholderTextField extends JTextField {	    
	    
		private String placeholder;
		
		public PlaceholderTextField() {}
    
	    public PlaceholderTextField(Document pDoc, String pText, int pColumns) {
	        super(pDoc, pText, pColumns);
	    }
    
	    public PlaceholderTextField(int pColumns) {
	        super(pColumns);
	    }
    
	    public PlaceholderTextField(String pText) {
	        super(pText);
	    }
    
	    public PlaceholderTextField(String pText, int pColumns) {
	        super(pText, pColumns);
	    }
    
	    public String getPlaceholder() {
	        return placeholder;
	    }
    
	    @Override
	    protected void paintComponent(final Graphics pG) {
	        super.paintComponent(pG);
            // Draws nothing over typed text, or when the placeholder is empty. Placeholder is read
            // without a null check, so every field needs setPlaceholder before it is painted, as
            // refreshSubgroupList does for each one.
            if (placeholder.length() == 0 || getText().length() > 0) {
                return;
            }
            final Graphics2D g = (Graphics2D) pG;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Disabled text color makes the hint look greyed out; the baseline is the top inset
            // plus the font's max ascent and x is the left inset, so the hint sits where typed
            // text would begin.
            g.setColor(getDisabledTextColor());
            g.drawString(placeholder, getInsets().left, pG.getFontMetrics().getMaxAscent() + getInsets().top);
            
	    }
    
	    public void setPlaceholder(final String s) {
	        placeholder = s;
	    }
	}
}
