package de.allezo.gui.control;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * This interface must be implemented by the java class that should be selectable and/or over which
 * to hover with the mouse.
 */
public interface Selectable {

  /**
   * Returns if the object is selected.
   * 
   * @return {@code true} if the object is selected, else {@code false}
   */
  boolean isSelected();

  /**
   * Called when the object should be selected or unselected.
   * 
   * @param set If the object should be selected
   * 
   */
  void setSelected(boolean set);

  /**
   * Checks if the current location of the selectable is within the delivered area.
   * 
   * @param area Rectangle representing the selection area
   * @return {@code true} if the object lies within or touches the area, else {@code false}
   */
  public boolean isWithin(Rectangle area);

  /**
   * Checks if the current Selectable contains the given location.
   * 
   * @param point Represents the location to check
   * @return {@code true} if the selectable contains the location, else {@code false}
   */
  public boolean contains(Point point);

  /**
   * Is called when the mouse cursor of the drawController hovers over a selectable object, this
   * should start the hover action of the selectable.
   * 
   * @param controller Calling DrawController
   */
  void MouseOverActionStarted(DrawController controller);

  /**
   * Is called when the mouse leaves the selectable object, this should stop the hover action on the
   * selectable. In the normal case the selectable removes a draw entity from the drawcontroller.
   * 
   * @param controller Calling DrawController
   */
  void MouseOverActionStopped(DrawController controller);

}
