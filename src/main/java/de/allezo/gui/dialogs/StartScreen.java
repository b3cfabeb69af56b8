/*
 * Builds and shows the launch window: a banner image on top and, below it, two menu entries, one
 * to create a project and one to open one. The constructor fixes the setup order: init adds the
 * components, pack sizes the window, and only then is it centered, because centering reads the
 * packed size. Each entry's button carries an action command and reports to actionPerformed, which
 * opens the matching dialog with this window as its owner. Closing the window ends the whole
 * application.
 */
package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.gui.util.HoverButton;
import de.allezo.util.Environment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * This class shows you a welcome screen to guide you to the wanted GUI.
 * 
 */
public class StartScreen extends JFrame implements ActionListener {

	private static final Logger log = Logger.getLogger(StartScreen.class);

	/**
	 * The window when starting ADANCO. It guide the user to the wanted GUI
	 */
	public StartScreen() {
		setResizable(false);
		setTitle("ADANCO " + Session.PROGRAM_VERSION.toString());
		setIconImage(new ImageIcon(Environment.getResource("logo/icon_128x128.png")).getImage());
		init();
		setCloseOperation();
		// pack must run before centerOnScreen, because centering uses getSize and the window would
		// otherwise be placed by its unpacked size.
		pack();
		centerOnScreen();
	}

	/**
	 * Centers this window on the screen
	 */
	private void centerOnScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point screenCenter = new Point(screenSize.width / 2, screenSize.height / 2);
		// Subtracts half the window size from the screen center; for a 1920x1080 screen and a
		// 400x300 window the top-left corner lands at (760, 390).
		setLocation(screenCenter.x - getSize().width / 2, screenCenter.y - getSize().height / 2);
	}

	/**
	 * Initializes the whole window.
	 */
	public void init() {
		setLayout(new BorderLayout());

		ImageIcon icon = new ImageIcon(Environment.getResource("logo/ADANCO_start.png"));
		JLabel lbl_title = new JLabel();
		lbl_title.setIcon(icon);
		add(lbl_title, BorderLayout.NORTH);

		JPanel panel_center = new JPanel();
		// Stacks the menu entries vertically, with a separator between them.
		BoxLayout box = new BoxLayout(panel_center, BoxLayout.Y_AXIS);
		panel_center.setLayout(box);

		JPanel panel_new = getMenuEntry(new ImageIcon(Environment.getResource("icons/page_white_add.png")), "Create a new project", "You will first be asked to save the new project. Then you can start.", "new", true);
		panel_center.add(panel_new);
		panel_center.add(new JSeparator());

		JPanel panel_open = getMenuEntry(new ImageIcon(Environment.getResource("icons/folder.png")), "Open an existing project", "Load an ADANCO file (*.cmq)", "open", true);
		panel_center.add(panel_open);

		add(panel_center, BorderLayout.CENTER);
	}

	/**
	 * Registers a window listener that exits the application when this
	 * window is closed.
	 */
	public void setCloseOperation() {
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				log.debug("Window closed!");
				// Terminates the JVM with status 0, so closing the start screen quits the program
				// rather than just hiding the window.
				System.exit(0);
			}
		});
	}

	/**
	 * Builds one menu row. The icon button on the left has cmd as its action command and sends its
	 * clicks to this frame's actionPerformed, and a titled text panel sits to its right; when
	 * activated is false the button is disabled.
	 */
	public JPanel getMenuEntry(ImageIcon icon, String subtitle, String message, String cmd, boolean activated) {
		JPanel panel = new JPanel(new BorderLayout());

		HoverButton button = new HoverButton();
		button.setIcon(icon);
		button.setPreferredSize(new Dimension(80, 50));
		button.setActionCommand(cmd);
		button.setEnabled(activated);
		button.addActionListener(this);

		panel.add(button, BorderLayout.WEST);

		JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Border border = new TitledBorder(BorderFactory.createEmptyBorder(), subtitle);
		textPanel.setBorder(border);
		JLabel lbl_message = new JLabel(message);
		lbl_message.setFont(new Font("Normal", Font.PLAIN, 12));
		textPanel.add(lbl_message);
		panel.add(textPanel, BorderLayout.CENTER);

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		return panel;
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		// Dispatches on the command set in getMenuEntry; an unrecognised command does nothing.
		switch (event.getActionCommand()) {
		case "new":
			new NewFileDialog(this, true, null);
			break;

		case "open":
			new OpenDialog(this, true);
			break;

		default:
			break;
		}
	}
}
