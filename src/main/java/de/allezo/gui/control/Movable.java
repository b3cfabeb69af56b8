package de.allezo.gui.control;

import de.allezo.util.Vector;

import java.awt.Point;

/**
 * Drag support. moveTo places the object directly at a point, while moveBy applies an offset,
 * typically the one stored through setOffset.
 */
public interface Movable {

  /**
   * 
   * Moves the current Object to the new delivered Point without considering the offset.
   * 
   * @param point
   */
  void moveTo(Point point);

  /**
   * Moves the current Object by the delivered offset.
   * 
   * @param offset
   */
  void moveBy(Vector offset);

  /**
   * Sets the offset (in this case the difference between the upper left corner of this object an
   * the position of the mouse at drag initialisation time.
   * 
   * @param offset
   */
  void setOffset(Vector offset);

}
