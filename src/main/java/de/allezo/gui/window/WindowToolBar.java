/*
 * Builds a Swing toolbar of icon-only buttons grouped by separators. File, zoom, run and results
 * commands go to the window listener, while undo and redo go to the input listener. Undo, redo and
 * show results start disabled and are kept in fields, so setItemEnabled can toggle them later by
 * their action command.
 */
package de.allezo.gui.window;

import de.allezo.gui.control.InputListener;
import de.allezo.gui.control.WindowActionListener;
import de.allezo.util.Environment;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class WindowToolBar extends JToolBar
{
	private final WindowActionListener windowActionListener;
	private final InputListener inputListener;

	/**
	 * These are the only buttons whose enabled state can change after construction.
	 */
	private JButton undo,redo,showResults;

	public WindowToolBar(WindowActionListener windowActionListener, InputListener inputListener)
	{
		this.windowActionListener = windowActionListener;
		this.inputListener = inputListener;
		// Runs only after both listener fields are set, because addButton attaches those listeners
		// to each button it creates.
		initialize();
	}

	private void initialize()
	{
		//File-related
		addButton("New","new",true,"icons/page_white_add.png",windowActionListener);
		addButton("Open","open",true,"icons/folder.png",windowActionListener);
		addButton("Save","save",true,"icons/disk.png",windowActionListener);
		add(new Separator());
		//undo and redo
		undo = addButton("Undo","undo",false,"icons/arrow_undo.png",inputListener);
		redo = addButton("Redo","redo",false,"icons/arrow_redo.png",inputListener);
		add(new Separator());
		//Zoom
		addButton("Zoom Out","zoomout",true,"icons/magnifier_zoom_out.png",windowActionListener);
		addButton("Reset Zoom","zoomreset",true,"icons/magnifier.png",windowActionListener);
		addButton("Zoom In","zoomin",true,"icons/magnifier_zoom_in.png",windowActionListener);
		add(new Separator());
		//Calculate
		addButton("Run","run",true,"icons/application_go.png",windowActionListener);
		showResults = addButton("Show results","showresults",false,"icons/script.png",windowActionListener);
		//Not focusable
		for(Component c:getComponents())
		{
			c.setFocusable(false);
		}
	}

	private JButton addButton(String name,String cmd,boolean enabled, String iconPath, ActionListener al)
	{
		// The label stays empty so only the icon shows; the name parameter becomes the tooltip.
		JButton button = new JButton("");
		button.setIcon(new ImageIcon(Environment.getResource(iconPath)));
		button.setActionCommand(cmd);
		button.addActionListener(al);
		button.setEnabled(enabled);
		button.setToolTipText(name);
		add(button);
		return button;
	}
	public void setItemEnabled(String name,boolean enabled)
	{
		// The keys match the commands given in initialize; any other name, such as "save", matches
		// no case and changes nothing.
		switch(name)
		{
			case "undo":
				undo.setEnabled(enabled);
				break;
			case "redo":
				redo.setEnabled(enabled);
				break;
			case "showresults":
				showResults.setEnabled(enabled);
				break;
		}
	}
}
