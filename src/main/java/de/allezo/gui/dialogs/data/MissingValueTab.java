package de.allezo.gui.dialogs.data;

import de.allezo.gui.util.Progressable;
import de.allezo.gui.window.MissingValuePanel;
import de.allezo.model.Data;
import de.allezo.model.MissingValue;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * JPanel, which displays the missing values tab shown in the {@link DataDialog}
 * 
 *
 */
public class MissingValueTab extends JPanel implements Progressable{

	/**
	 * Default logger
	 */
	private static final Logger log = Logger.getLogger(MissingValueTab.class);
	
	/**
	 * Button to define a new missing value
	 * 
	 */
	private JButton bt_defineMissingValue;
	

	/**
	 * Scroll pane, which contains all defined missing values
	 * 
	 */
	private JScrollPane sp_missingValueScrollPane;
	
	/**
	 * Panel, which holds the defined missing values
	 * 
	 */
	private JPanel pl_missingValueContainer;
	
	
	/**
	 * ArrayList, which contains all defined missing values
	 * 
	 */
	private ArrayList<MissingValuePanel> lst_missingValues;
	
	/**
	 * Reference to this panel
	 * 
	 */
	private final MissingValueTab missingValueTab = this;
	

	/**
	 * Raw data imported in the previous tab
	 * 
	 */
	private Data importData;
	

	/**
	 * Array which size the raw data column size, containing the match of the columns
	 */
	private int[] matches;
	
	/**
	 * Default constructor
	 * 
	 */
	public MissingValueTab(){
		lst_missingValues = new ArrayList<MissingValuePanel>();
		initGUI();
	}
	
	/**
	 * Initializes the GUI
	 * 
	 */
	private void initGUI(){
		setLayout(new BorderLayout());			
			
		bt_defineMissingValue = new JButton("Define missing value");
		bt_defineMissingValue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// importData is only assigned in getPanel, so the button throws if pressed before
				// the tab has been shown with data.
				MissingValuePanel mvp = new MissingValuePanel(importData.getIndicators(), missingValueTab);
				
				// The new panel is only added to the list here; it is not placed in the container
				// until the deferred refresh runs.
				lst_missingValues.add(mvp);
				
				refreshMissingvalueContainer();				
			}
		});		
	
		sp_missingValueScrollPane = new JScrollPane();
		sp_missingValueScrollPane.setBorder(BorderFactory.createEmptyBorder());
		pl_missingValueContainer = new JPanel(new GridBagLayout());			
		// setViewportView below replaces whatever add put into the viewport, so the container ends
		// up as the scrolled view either way.
		sp_missingValueScrollPane.add(pl_missingValueContainer);
		sp_missingValueScrollPane.setViewportView(pl_missingValueContainer);
		
		
		add(sp_missingValueScrollPane, BorderLayout.CENTER);
		
		// The first refresh queues a layout that holds only the define button, since the list is
		// still empty at this point.
		refreshMissingvalueContainer();
	}
	
	/**
	 * Refreshes the container which contains all missing values
	 */
	public void refreshMissingvalueContainer(){
		
		// The rebuild is deferred to the event dispatch thread, so a caller sees the old layout
		// until the queued runnable runs; several calls in a row each queue a full rebuild.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				pl_missingValueContainer.removeAll();
				
				GridBagConstraints gbc = new GridBagConstraints();
				
				gbc.gridx = 0;
				gbc.gridy = 0;	
				gbc.weightx = 0;
				gbc.weighty = 0.5;
				gbc.gridwidth = 1;
				gbc.anchor = GridBagConstraints.FIRST_LINE_START;
				gbc.fill = GridBagConstraints.NONE;
				gbc.insets = new Insets(6, 3, 6, 3);	
				
				for (MissingValuePanel mvp : lst_missingValues) {
					log.debug(mvp.getValue());
					pl_missingValueContainer.add(mvp, gbc);
					// Only gridx advances, so all missing value panels sit in a single row and the
					// define button always ends up in the cell after the last one.
					gbc.gridx++;
				}
				
				pl_missingValueContainer.add(bt_defineMissingValue, gbc);
				
				sp_missingValueScrollPane.revalidate();
				sp_missingValueScrollPane.repaint();
			}	
		}); 
	}
	
	/**
	 * Initializes the list of all missing values from the import data
	 * 
	 */
	public void initializeMissingvalueList(){
		// A fresh list replaces the old one, so panels from an earlier import are dropped rather
		// than merged.
		lst_missingValues = new ArrayList<MissingValuePanel>();
		
		for(MissingValue mv : importData.getMissingValues()){
			MissingValuePanel mvp  = new MissingValuePanel(importData.getIndicators(), missingValueTab, mv);
			lst_missingValues.add(mvp);
		}
		refreshMissingvalueContainer();
	}
	
	/**
	 * Removes the specified {@link MissingValuePanel} and refreshed the {@link MissingValueTab}
	 * 
	 * @param missingvaluePanel The {@link MissingValuePanel} to remove
	 */
	public void removeMissingValue(MissingValuePanel missingvaluePanel){
		lst_missingValues.remove(missingvaluePanel);
		refreshMissingvalueContainer();
	}
	

	/**
	 * Sets the missing values
	 * 
	 * @param missingValues missing values to specify
	 */
	public void setMissingValues(ArrayList<MissingValuePanel> missingValues){
		// The caller's list is kept as is, not copied, so later adds and removes through this tab
		// change that same list.
		lst_missingValues = missingValues;
		refreshMissingvalueContainer();
	}

	/**
	 * Every panel saves its input first, so the filter below sees what is currently typed, not
	 * what was there when the panel was created.
	 */
	public Data getData() {
		for(MissingValuePanel mvp : lst_missingValues){
			mvp.saveValue();
		}
		
		//Keep only the missing values with a non-empty value
		ArrayList<MissingValue> missingValues = new ArrayList<MissingValue>();
		for(MissingValuePanel mvp : lst_missingValues) {
			// Missing values whose value is the empty string are dropped; any other text,
			// whitespace included, is kept.
			if(!mvp.getMissingValue().getValue().equals(""))
				missingValues.add(mvp.getMissingValue());
		}

		// The import data is changed in place and the same object is returned, not a copy.
		importData.setMissingValues(missingValues);		
		return importData;
	}


	
	@Override
	public int[] getMatches() {
		return matches;
	}

	@Override
	public JPanel getPanel(Data importData, int[] matches) {
		// The data must be stored before initializeMissingvalueList, which reads its indicators
		// and missing values.
		this.importData = importData;
		this.matches = matches;
		initializeMissingvalueList();

		
		return this;
	}
	
	@Override
	public boolean preconditionSatisfied(Data d) {
		// Only raw data can enter this tab; null data or a null data type fail the check instead
		// of throwing.
		if(d != null && d.getDataType() != null && d.getDataType().equals(Data.DataType.RAW))
			return true;
		return false;
	}

	@Override
	public boolean postConditionSatisfied() {
		return true;
	}


}
