/*
 * Base for edits ActionHandler runs; needsConfirm makes it clear calculation results first and
 * recalculate afterwards.
 */
package de.allezo.action;

import de.allezo.gui.control.DrawController;

public abstract class Action {

  private final boolean needsConfirm_;

  protected Action(boolean needsConfirm) {
    needsConfirm_ = needsConfirm;
  }

  public boolean needsConfirm() {
    return needsConfirm_;
  }

  public abstract void run(DrawController dc);

}
