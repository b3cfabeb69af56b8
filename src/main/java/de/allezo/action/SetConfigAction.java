/*
 * Writes the same attributes to several configurable objects, then tells the graph interface that
 * properties changed.
 */
package de.allezo.action;

import de.allezo.gui.control.DrawController;
import de.allezo.gui.draw.GraphInterface;

public class SetConfigAction extends Action {

  public final Configurable[] objects_;
  public final String[] attributes_;
  /**
   * Indexed by attribute, then object: values_[i][c] is attribute i for object c.
   */
  public final Object[][] values_;

  public SetConfigAction(Configurable[] objects, String[] attributes, Object[][] values) {
    super(true);
    objects_ = objects;
    attributes_ = attributes;
    values_ = values;
  }

  /**
   * Ignores the flag given to the base class: true if any attribute is neither viewIndicators nor
   * name, so a rename alone triggers no recalculation; an empty attribute array gives false.
   */
  @Override
  public boolean needsConfirm() {
    boolean needsConfirmSetConfig = false;
    for (String attribute : attributes_) {
      switch(attribute) {
        case "viewIndicators":
        case "name":
          break;
        default:
          needsConfirmSetConfig = true;
          break;
      }
    }
    return needsConfirmSetConfig;
  }

  @Override
  public void run(DrawController dc) {
    GraphInterface gi = dc.getGraphInterface();
    for(int c = 0; c < objects_.length; c++) {
      for(int i = 0; i < attributes_.length; i++) {
        objects_[c].setAttribute(attributes_[i], values_[i][c]);
        objects_[c].updateConfigs(dc);
      }
    }
    gi.propertiesChanged();
    gi.notifyObservers();
  }

}
