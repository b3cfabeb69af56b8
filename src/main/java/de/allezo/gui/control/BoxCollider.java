package de.allezo.gui.control;

import java.awt.Rectangle;

/**
 * Used to create box colliding between different objects. This is limited in its usability and
 * should only be used when dealing with rectangle objects. Used In combination with the
 * BoxCollisionDetection class.
 */
public interface BoxCollider {

  /**
   * Returns the collision box as rectangle. The rectangle returned by this method will used to
   * check if box collision has been occurred.
   * 
   * @return The collision rectangle
   */
  Rectangle getColliderBox();

}
