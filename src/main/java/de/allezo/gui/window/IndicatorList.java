package de.allezo.gui.window;

import de.allezo.gui.control.IndicatorTransferHandler;
import de.allezo.model.Data;
import de.allezo.model.Model;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DropMode;
import javax.swing.JList;

public class IndicatorList extends JList<GraphIndicator>
{
    private ArrayList<GraphIndicator> indicators;
    private Model model;
    private Data data;
    private boolean alphabetically = false;

    /**
     * Creates a new IndicatorList
     * @param h TransferHandler for drag n drop
     */
    public IndicatorList(IndicatorTransferHandler h)
    {
        // The handler is linked back to this list before it is installed, so a drag started at any
        // time already sees it.
        h.setIndicatorList(this);

        this.setDragEnabled(true);
        this.setDropMode(DropMode.ON_OR_INSERT);
        this.setTransferHandler(h);
    }

    /**
     * Sets all indicators to display
     * @param data Model having the indicators
     */
    public void setIndicators(Data data)
    {
        this.data = data;
        // The list is copied, so sorting and clearing never reorder the Data's own indicator list.
        this.indicators = new ArrayList<>(data.getIndicators());
        this.refreshData();
    }

    /**
     * Sets the model used for tooltips and stuff
     * @param model Model to use
     */
    public void setModel(Model model)
    {
        this.model = model;
    }

    /**
     * Clears all indicators from display
     */
    public void clearList()
    {
        this.indicators = new ArrayList<>();
        this.refreshData();
    }

    /**
     * Sorts and refreshes indicators
     */
    public void refreshData()
    {
        sortIndicators();
        // setListData replaces the Swing list model, so the displayed order matches the sorted
        // internal list and getIndicator(index) agrees with what is shown.
        this.setListData(this.indicators.toArray(new GraphIndicator[this.indicators.size()]));
    }

    /**
     * Gets an indicator at the given index of this list
     * @param index Index to check
     * @return The indicator at index or null if index not in range
     */
    public GraphIndicator getIndicator(int index)
    {
        if(index < this.indicators.size() && index >= 0)
            return this.indicators.get(index);
        return null;
    }

    /**
     * Sets the indicator list sorting mode to alphabetical or general
     * @param b true = alphabetical sorting
     */
    public void setSortMode(boolean b)
    {
        // Takes effect only at the next refreshData or sortIndicators call.
        this.alphabetically = b;
    }

    /**
     * Swaps two internal indicators
     * @param i Index 1
     * @param j Index 2
     */
    private void swap(int i, int j)
    {
        GraphIndicator temp = this.indicators.get(i);
        this.indicators.set(i, this.indicators.get(j));
        this.indicators.set(j, temp);
    }

    /**
     * Sorts indicators alphabetically or according to their index in the data
     */
    public void sortIndicators()
    {
        int n = this.indicators.size();
        do
        {
            // Bubble sort that remembers the last swap: every element from newn onward is already
            // in final order, so the next pass stops there. One full pass with no swaps ends the
            // loop.
            int newn = 1;
            for (int i = 0; i < n - 1; i++)
            {
                if(alphabetically)
                {
                    // String.compareTo orders by UTF-16 code units, so uppercase names come before
                    // lowercase ones, as "Z" before "a". A null name throws.
                    if(this.indicators.get(i).getName().compareTo(this.indicators.get(i+1).getName()) > 0) {
                        swap(i, i + 1);
                        newn = i + 1;
                    }
                }
                else
                {
                    // Non-alphabetical mode keeps the order given by the Data's indexOf;
                    // setIndicators must have run first, because clearList alone leaves data null.
                    if (this.data.indexOf(this.indicators.get(i)) > this.data.indexOf(this.indicators.get(i + 1))) {
                        swap(i, i + 1);
                        newn = i + 1;
                    }
                }
            }
            n = newn;
        } while (n > 1);
    }

    /**
     * Returns tool tip for hovered element describing the nodes using it
     * @param event Mouse event
     * @return Tooltip text
     */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        Point point = event.getPoint();
        int index = locationToIndex(point);
        // getModel here is the JList's ListModel, not the Model field; locationToIndex gives -1
        // for an empty list.
        if(this.getModel() != null && index != -1)
            return getNodesWithIndicator(this.getModel().getElementAt(index));
        return null;
    }

    /**
     * Describes the nodes using the indicator
     * @param indicator Indicator to check
     * @return List of all nodes using indicator
     */
    public String getNodesWithIndicator(GraphIndicator indicator)
    {
        if(indicator != null && model != null)
        {
            ArrayList<String> nodeNames = new ArrayList<>();
            ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
            for (GraphNode n : nodes)
            {
                for (GraphIndicator i : n.getIndicators())
                {
                    // Duplicates are kept, so a node carrying the indicator twice is listed twice.
                    if (i.equals(indicator)) nodeNames.add(n.getName());
                }
            }
            if(nodeNames.size() == 0)
                return "Not used";
            return "Indicator used at : " + Arrays.toString(nodeNames.toArray());
        }
        // Returns an empty string, not null, when no model is set.
        return "";
    }
}
