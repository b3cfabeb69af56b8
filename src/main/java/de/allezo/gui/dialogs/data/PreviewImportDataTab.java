package de.allezo.gui.dialogs.data;

import de.allezo.gui.util.Progressable;
import de.allezo.gui.window.DataPreviewPanel;
import de.allezo.model.Data;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * JPanel, which displays a review tab for the {@link DataDialog}
 * 
 *
 */
public class PreviewImportDataTab extends JPanel implements Progressable{

	/**
	 * Panel showing the review data
	 * 
	 */
	private final DataPreviewPanel  dataPreviewPanel;
	
	/**
	 * Raw data preivewed in this tab
	 * 
	 */
	private Data d;
	
	/**
	 * Array, with size of the raw data columns, which contains the imported data 
	 * to the import data columns match
	 * 
	 */
	private int[] matches;
	
	/**
	 * Default constructor call
	 * 
	 */
	public PreviewImportDataTab(){	
		// The preview panel is created once and reused; each getPanel call only swaps the data it
		// shows.
		dataPreviewPanel = new DataPreviewPanel();
		
		setLayout(new BorderLayout());
		
		add(dataPreviewPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Initializes this panel
	 * 
	 */
	public void init(){
		//Empty
	}
	
	/**
	 * Returns the data exactly as handed in, since this tab never edits it.
	 */
	public Data getData() {
		return d;
	}

	
	@Override
	public int[] getMatches() {
		return matches;
	}
	
	@Override
	public JPanel getPanel(Data d, int[] matches) {
		
		this.d = d;
		this.matches = matches;
		init();
		
		// The same data object passed in is shown, so the preview reflects later changes made
		// through that object by other tabs.
		dataPreviewPanel.setData(d);
		return this;
	}
	
	@Override
	public boolean preconditionSatisfied(Data d) {
		return true;
	}

	@Override
	public boolean postConditionSatisfied() {
		return true;
	}

}
