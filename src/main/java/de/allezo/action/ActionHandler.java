package de.allezo.action;

import de.allezo.core.Session;
import de.allezo.model.Model;

import java.util.Stack;
import java.util.concurrent.Semaphore;

public class ActionHandler extends Thread {

  public Stack<Action> actionStack_;
  public Semaphore invocSem_;
  private final Model model_;

  public ActionHandler(Model model) {
    model_ = model;
    actionStack_ = new Stack<>();
    invocSem_ = new Semaphore(0);
  }

  /**
   * Queues the action; queued actions run in the order they were invoked.
   */
  public void invokeAction(Action a) {
    actionStack_.add(a);
    invocSem_.release();
  }

  @Override
  public void run() {
    // Loops forever; the thread ends only when the process exits.
    while(true) {
      // Blocks until invokeAction releases a permit; one permit per queued action keeps the
      // removal from hitting an empty stack.
      invocSem_.acquireUninterruptibly();
      Action a = actionStack_.remove(0);
      // Edits that need confirmation discard stale results before running and trigger a
      // recalculation afterwards.
      if(a.needsConfirm() && model_.hasCalcResults()) {
        model_.removeCalcResults();
      }
      a.run(model_.getDrawController());
      if(a.needsConfirm()) {
        Session.getSession().getWindow().startCalculation(model_, true);
      }
    }
  }

}
