package de.allezo.gui.control;

import de.allezo.gui.draw.DrawableComment;
import de.allezo.util.Vector;

/**
 * Implemented by {@link de.allezo.gui.draw.DrawableElement}s, which offers the user the
 * opportunity to resize this object with help from the {@link DrawController}
 * 
 *
 */
public interface Resizable {

  /*ATTENTION: These methods must be implemented before using them with the drawController*/

  /**
   * Let the resizable object set the offset vector between his corner and the current mouse
   * location.
   * 
   * @param vector containing difference between mouse location and obejcts corner.
   * @param resizeType tells which corner of the object was dragged by the user.
   */
  public void setResizeOffset(Vector vector, DrawableComment.ResizeType resizeType);

  /**
   * Let the resizable object define the behaviour of a resize action performed by the user.
   * 
   * @param amount the amount to resize by
   * @param resizeType tells which corner of the object was dragged by the user.
   */
  public void resizeBy(int amount, DrawableComment.ResizeType resizeType);

}
