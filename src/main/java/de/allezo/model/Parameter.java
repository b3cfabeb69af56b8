/*
 * Abstract base for model parameters, each tagged PARAMETER or VALUE and given an integer ID when
 * built; listeners added through addListener are told when signalListenerAboutDelete runs, after
 * which the list is emptied.
 */
package de.allezo.model;

import java.util.ArrayList;

public abstract class Parameter implements DefinedParameterListener {

    public static enum Type {
	PARAMETER, VALUE
    }

    private final ArrayList<DefinedParameterListener> listenerList_ = new ArrayList<DefinedParameterListener>();
    /**
     * Takes the shared static counter and then increments it, so the first instance gets ID 0 and
     * the next gets 1.
     */
    protected int id_ = nextID++;
    protected final Type type_;

    private static int nextID = 0;

    public Parameter(final Type type) {
	this.type_ = type;
    }

    public abstract String getName();

    public void addListener(final DefinedParameterListener listener) {
	listenerList_.add(listener);
    }

    public void removeListener(final DefinedParameterListener listener) {
	listenerList_.remove(listener);
    }

    public void signalListenerAboutDelete() {
	for (final DefinedParameterListener listener : listenerList_) {
	    listener.ParameterDeleted(this);
	}
	listenerList_.clear();
    }

    public int getID() {
	return id_;
    }

    public Type getType() {
	return type_;
    }
}
