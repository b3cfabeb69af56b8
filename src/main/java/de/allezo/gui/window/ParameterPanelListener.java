package de.allezo.gui.window;

import de.allezo.model.DefinedParameter;

/**
 * All elements within a {@link ParameterPanel} has to signal all changes to their
 * parent. This interface gives the possibility to listen for this events.
 */
public interface ParameterPanelListener {

  /**
   * Called when a parameter will be changed. Useful for rereading the parameter
   * list.
   * @param parameter {@link DefinedParameter} object which has been changed
   */
  public void ParameterChanged(final DefinedParameter parameter);

  /**
   * Called when a parameter will be deleted. Useful for rereading the parameter
   * list.
   * @param parameter {@link DefinedParameter} object which has been deleted
   */
  public void ParameterDeleted(final DefinedParameter parameter);

}
