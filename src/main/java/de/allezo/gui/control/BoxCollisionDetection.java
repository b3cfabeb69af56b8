package de.allezo.gui.control;

import java.awt.Rectangle;

/**
 * Class used to perform box collision detection between {@link BoxCollider}s and indicate if box
 * collision has been occurred.
 */
public class BoxCollisionDetection {


  /**
   * Performs box collision detection between two objects and returns {@code true} if a collision
   * has been occurred. This method simply uses the {@link BoxCollider#getColliderBox()} to check if
   * two rectangles overlap.
   * 
   * @param boxCollider First object to check
   * @param anotherBoxCollider Object to check if it overlaps with the the first object
   * 
   * @return {@code true} if a collision occurred, else {@code false}
   */
  public static boolean detectCollision(BoxCollider boxCollider, BoxCollider anotherBoxCollider) {

    Rectangle firstRect = boxCollider.getColliderBox();
    Rectangle secondRect = anotherBoxCollider.getColliderBox();

    // Uses strict comparisons, so rectangles that only share an edge do not collide. For example,
    // x 0 with width 10 against x 10 does not overlap.
    return firstRect.x < secondRect.x + secondRect.width && firstRect.x + firstRect.width > secondRect.x
            && firstRect.y < secondRect.y + secondRect.height
            && firstRect.y + firstRect.height > secondRect.y;
  }

}
