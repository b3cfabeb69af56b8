/*
 * Contract for objects whose named attributes SetConfigAction writes, then refreshes via
 * updateConfigs.
 */
package de.allezo.action;

import de.allezo.gui.control.DrawController;

public interface Configurable {

  public void setAttribute(String att, Object val);
  public Object getAttribute(String att);
  public void updateConfigs(DrawController drawC);
}
