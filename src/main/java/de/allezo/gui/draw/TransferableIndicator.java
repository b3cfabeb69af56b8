/*
 * Carries a collection of integer indices through AWT drag and drop. Two flavors are advertised,
 * but isDataFlavorSupported and getTransferData accept only indexListFlavor. Any other flavor, the
 * string flavor included, is reported unsupported and makes getTransferData throw
 * UnsupportedFlavorException.
 */
package de.allezo.gui.draw;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Collection;

public class TransferableIndicator implements Transferable {
	private final Collection<Integer> indices;

	public static DataFlavor indexListFlavor = new DataFlavor(Collection.class, "A Collection<Integer> Object");
	private boolean isIndexList = false;

	protected static DataFlavor[] supportedFlavors = { indexListFlavor, DataFlavor.stringFlavor };

	public TransferableIndicator(Collection<Integer> indices) {
		this.indices = indices;
		// Always true once constructed, since the only constructor sets it.
		isIndexList = true;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return supportedFlavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor.equals(TransferableIndicator.indexListFlavor)) {
			return isIndexList;
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (flavor.equals(TransferableIndicator.indexListFlavor)) {
			// Returns the stored collection itself, not a copy.
			return this.indices;
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
