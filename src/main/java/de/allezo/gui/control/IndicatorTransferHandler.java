/*
 * Supports dragging the selected indicators from an IndicatorList onto a GraphPanel as a move
 * within the same JVM. createTransferable records the list's current selection in a field and
 * wraps it in a DataHandler. canImport accepts only drops carrying that local flavor, and
 * importData gives the recorded selection and the drop point to the GraphPanel. setIndicatorList
 * must be called before any drag starts.
 */
package de.allezo.gui.control;

import de.allezo.gui.draw.GraphPanel;
import de.allezo.gui.window.IndicatorList;
import de.allezo.model.graph.GraphIndicator;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

/**
 * Handles the transportation of data received and delivered from the indicator list to the graph
 * panel.
 * Drags selected indicators from the list as in-JVM object references and drops them onto a
 * GraphPanel.
 */
public class IndicatorTransferHandler extends TransferHandler {

  private static final Logger log = Logger.getLogger(IndicatorTransferHandler.class);

  private final DataFlavor localObjectFlavor;

  /**
   * createTransferable dereferences this, so it must be set before a drag begins.
   */
  private IndicatorList source;
  /**
   * Holds the selection captured at drag start; importData reads this field rather than the
   * transferable's contents.
   */
  private List<GraphIndicator> indicators = new ArrayList<>();

  public IndicatorTransferHandler() {
    // The JVM-local MIME type passes the objects by reference inside the running program, without
    // serializing them.
    localObjectFlavor = new ActivationDataFlavor(Object[].class,
        DataFlavor.javaJVMLocalObjectMimeType, "Array of items");
  }

  public void setIndicatorList(IndicatorList list) {
    this.source = list;
  }

  @Override
  protected Transferable createTransferable(JComponent component) {
    log.debug("Create transferable");
    indicators = source.getSelectedValuesList();
    Object[] transferedObjects = source.getSelectedValuesList().toArray();
    return new DataHandler(transferedObjects, localObjectFlavor.getMimeType());
  }

  @Override
  public boolean canImport(TransferHandler.TransferSupport info) {
    // Rejects clipboard pastes and any data not in the local flavor.
    return info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
  }

  @Override
  public int getSourceActions(JComponent component) {
    return TransferHandler.MOVE;
  }

  @Override
  public boolean importData(TransferHandler.TransferSupport info) {

    Component target = info.getComponent();

    if (target instanceof GraphPanel) {
      // The drop point is in the target panel's own coordinates.
      Point dropPoint = info.getDropLocation().getDropPoint();
      ((GraphPanel) target).dropIndicators(dropPoint, indicators);
    } else {
      log.debug("Can't drag to this target!");
      // Returning false tells Swing the drop failed for any target that is not a GraphPanel.
      return false;
    }
    return true;

  }

  /**
   * Left empty, so nothing is removed from the source list after a MOVE.
   */
  @Override
  protected void exportDone(JComponent component, Transferable data, int action) {
  }

  public void updateList() {

    // Runs on the event dispatch thread, so it can be called from any thread.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        log.debug("Update started");
        source.invalidate();
        source.repaint();
        log.debug("Update finished");
      }
    });

  }
}
