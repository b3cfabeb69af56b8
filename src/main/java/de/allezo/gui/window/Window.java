package de.allezo.gui.window;

import de.allezo.core.Session;
import de.allezo.gui.control.IndicatorTransferHandler;
import de.allezo.gui.control.InputListener;
import de.allezo.gui.control.WindowActionListener;
import de.allezo.gui.draw.GraphPanel;
import de.allezo.io.file.project.exporter.ProjectExporter;
import de.allezo.model.Data;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.calculator.StartCalculationThread;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.util.CalculationWrapper;
import de.allezo.util.Environment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.batik.swing.JSVGScrollPane;
import org.apache.log4j.Logger;

/**
 * The main window: menu bar and toolbar, the sidebar with the property and indicator panels, the
 * drawing of the current model and the status bar. It shows one model of the current project at a
 * time, chosen in the toolbar, and runs the calculations.
 */
@SuppressWarnings("serial")
public class Window extends JFrame implements Observer {

	private static final Logger log = Logger.getLogger(Window.class);

	private final IndicatorTransferHandler indicatorTransferHandler = new IndicatorTransferHandler();
	private final WindowActionListener windowActionListener;
	private final WindowToolBar toolBar;
	private final PropertyPanel propertyPanel;
	private final IndicatorPanel indicatorPanel;
	private final GraphPanel graphPanel;
	private final StatusBar statusBar;
	private final StatusBarMessageHandler statusBarMessageHandler;
	private final JComboBox<Model> modelSelector;
	/** The menu items that need results of the current model. */
	private final ArrayList<JMenuItem> resultItems = new ArrayList<>();
	/** Set while the model selector is refilled, so its events are ignored. */
	private boolean fillingModelSelector = false;

	/**
	 * Volatile because setProject may write the project from any thread, and both fields are read
	 * off the event dispatch thread, e.g. by calculateAllModels and confirmClose.
	 */
	private volatile Project currentProject;
	private volatile Model currentModel;

	/** The calculation running for each model; guarded by itself. */
	private final Map<Model, CalculationWrapper> calculations = new HashMap<>();

	public Window(Session session) {
		setTitle(Session.PROGRAM_NAME + " " + Session.PROGRAM_VERSION);
		setIconImage(new ImageIcon(Environment.getResource("logo/icon_128x128.png")).getImage());
		// The sidebar and the status bar take their size from the window once, so it is sized
		// first.
		setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		// The frame never hides or disposes itself on close; the session's shutdown procedure
		// decides what happens.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				Session.getSession().shutdownProcedure();
			}
		});

		windowActionListener = new WindowActionListener(this);
		InputListener inputListener = new InputListener(this);
		toolBar = new WindowToolBar(windowActionListener, inputListener);

		modelSelector = new JComboBox<>();
		modelSelector.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The box holds Model objects. The cell shows the model's name, and an empty text
				// when nothing is selected.
				String name = value == null ? "" : ((Model) value).getName();
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});
		// Fixed at 200 pixels wide, as both preferred and maximum size, so the toolbar does not
		// stretch the box across its free space.
		Dimension selectorSize = new Dimension(200, modelSelector.getPreferredSize().height);
		modelSelector.setPreferredSize(selectorSize);
		modelSelector.setMaximumSize(selectorSize);
		// Not focusable, so choosing a model leaves keyboard focus where it was.
		modelSelector.setFocusable(false);
		modelSelector.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Swing fires action events while items are removed and added, and the first item
				// added to an empty box gets selected. Those events are ignored during a refill,
				// so a model is shown only once afterwards.
				if (!fillingModelSelector) {
					showModel((Model) modelSelector.getSelectedItem());
				}
			}
		});
		toolBar.addSeparator();
		toolBar.add(new JLabel("Model: "));
		toolBar.add(modelSelector);

		propertyPanel = new PropertyPanel();
		indicatorPanel = new IndicatorPanel(indicatorTransferHandler);

		graphPanel = new GraphPanel();
		graphPanel.setTransferHandler(indicatorTransferHandler);
		graphPanel.addMouseListener(inputListener);
		graphPanel.addMouseMotionListener(inputListener);
		graphPanel.addMouseWheelListener(inputListener);
		graphPanel.addKeyListener(inputListener);

		statusBar = new StatusBar(this);
		statusBarMessageHandler = new StatusBarMessageHandler(statusBar);

		// Built only after windowActionListener is set, since every menu item registers it.
		setJMenuBar(createMenuBar());
		add(toolBar, BorderLayout.NORTH);
		add(new Sidebar(this, propertyPanel, indicatorPanel), BorderLayout.WEST);
		// The scroll bars follow the zoomed and moved sheet; the wheel scrolls as in a JScrollPane.
		add(new JSVGScrollPane(graphPanel) {
			{
				addMouseWheelListener(new WheelListener() {
				});
			}
		}, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
		// No model is shown yet, so this disables the result items and "show results".
		updateResultItems();
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu file = new JMenu("File");
		addMenuItem(file, "New", "new");
		addMenuItem(file, "Open", "open");
		addMenuItem(file, "Save", "save");
		file.addSeparator();
		addMenuItem(file, "Exit", "exit");
		menuBar.add(file);

		JMenu project = new JMenu("Project");
		addMenuItem(project, "New model", "newmodel");
		addMenuItem(project, "New CCA/CFA model", "newccfamodel");
		project.addSeparator();
		addMenuItem(project, "Import data...", "importdata");
		addMenuItem(project, "Defined parameters...", "definedparameters");
		addMenuItem(project, "Run...", "run");
		project.addSeparator();
		addMenuItem(project, "Settings...", "settings");
		menuBar.add(project);

		JMenu results = new JMenu("Results");
		resultItems.add(addMenuItem(results, "Export HTML report", "exporthtml"));
		resultItems.add(addMenuItem(results, "Export Excel report", "exportexcel"));
		resultItems.add(addMenuItem(results, "Export PDF report", "exportpdf"));
		resultItems.add(addMenuItem(results, "Export bootstrap", "exportbootstrap"));
		menuBar.add(results);

		JMenu help = new JMenu("Help");
		addMenuItem(help, "About", "about");
		menuBar.add(help);

		return menuBar;
	}

	private JMenuItem addMenuItem(JMenu menu, String text, String command) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(windowActionListener);
		menu.add(item);
		return item;
	}

	/**
	 * Shown before any window exists, so the message has no parent.
	 */
	public static void showSettingsImportErrorMessage() {
		JOptionPane.showMessageDialog(null, "The settings could not be loaded. Default settings are used instead.",
				"Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Replaces the shown project. It may be called from any thread: the current project changes at
	 * once, the display on the event dispatch thread before this method returns.
	 *
	 * @param oldProject the project shown so far, or null
	 */
	public void setProject(Project oldProject, final Project newProject) {
		// Set first, so calculateAllModels and confirmClose called meanwhile already use the new
		// project; the old project's running calculations are aborted after that.
		currentProject = newProject;
		if (oldProject != null) {
			abortCalculations(oldProject);
		}
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				// The flag must be cleared again before the selection below, so that selection's
				// event is handled.
				fillingModelSelector = true;
				modelSelector.removeAllItems();
				for (Model m : newProject.getModels()) {
					modelSelector.addItem(m);
				}
				fillingModelSelector = false;
				if (modelSelector.getItemCount() > 0) {
					modelSelector.setSelectedIndex(0);
				}
				// Called directly as well: with no models nothing is selected and no event fires,
				// so the empty canvas is shown. A repeat for the model already shown is ignored by
				// showModel.
				showModel((Model) modelSelector.getSelectedItem());
				indicatorPanel.setData(newProject.getData());
				setTitle(Session.PROGRAM_NAME + " " + Session.PROGRAM_VERSION + " - " + newProject.getName());
			}
		});
	}

	/**
	 * Adds the model to the current project and shows it; must run on the event dispatch thread.
	 */
	public void addModel(Model m) {
		// Requires a current project. The flag is not set here, so setSelectedItem fires the
		// selector's action event, which shows the model.
		currentProject.addModel(m);
		modelSelector.addItem(m);
		modelSelector.setSelectedItem(m);
	}

	/**
	 * Makes m the current model: the drawing, the sidebar, the toolbar and the status bar show it.
	 */
	private void showModel(Model m) {
		// Repeated selection events and setProject's direct call reach here for the model already
		// shown.
		if (m == currentModel) {
			return;
		}
		if (currentModel != null) {
			// Only one draw controller holds the shared graphPanel at a time, so the previous
			// model gives it up first.
			currentModel.getDrawController().setCanvas(null);
		}
		currentModel = m;
		propertyPanel.setModel(m);
		indicatorPanel.setModel(m);
		if (m != null) {
			m.getDrawController().setCanvas(graphPanel);
			statusBar.setZoomFactor(m.getDrawController().getZoomFactor());
			m.setStatusMessage();
		} else {
			// A project without models shows an empty canvas.
			graphPanel.setModel(null);
			graphPanel.setSVGDocument(null);
		}
		updateResultItems();
		updateUndoRedo();
	}

	/**
	 * Enables "show results" and the result menu items when the current model has results.
	 */
	private void updateResultItems() {
		boolean enabled = currentModel != null && currentModel.hasCalcResults();
		toolBar.setItemEnabled("showresults", enabled);
		for (JMenuItem item : resultItems) {
			item.setEnabled(enabled);
		}
	}

	/**
	 * Called when a calculation has finished. The result items follow the current model, which
	 * need not be the calculated one, so the argument is not used.
	 */
	public void hasResults(boolean b) {
		// Posted to the event dispatch thread because calculation threads call this.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateResultItems();
			}
		});
	}

	/**
	 * Enables undo and redo in the toolbar as the current model allows; may be called from any
	 * thread.
	 */
	public void updateUndoRedo() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Reads the current model when the task runs, not when it was posted, so after a
				// quick switch the toolbar follows the model shown.
				Model m = currentModel;
				toolBar.setItemEnabled("undo", m != null && m.canUndo());
				toolBar.setItemEnabled("redo", m != null && m.canRedo());
			}
		});
	}

	/**
	 * Calculates every model of the current project silently; does nothing without a project.
	 */
	public void calculateAllModels() {
		Project p = currentProject;
		if (p == null) {
			return;
		}
		for (Model m : new ArrayList<>(p.getModels())) {
			startCalculation(m, true);
		}
	}

	/**
	 * Calculates the model on a new thread, after aborting a calculation still running for it.
	 * Does nothing when m is null or its project has no data.
	 *
	 * @param silent true shows the progress in the status bar, false in a dialog
	 */
	public void startCalculation(final Model m, boolean silent) {
		if (m == null || !m.getProject().hasData()) {
			return;
		}
		final StartCalculationThread calculation = new StartCalculationThread(m, silent, this);
		CalculationWrapper previous;
		synchronized (calculations) {
			// The new calculation is registered before the old one is aborted. When the old thread
			// ends, its two-argument remove finds a different value and leaves the new entry.
			previous = calculations.put(m, calculation);
		}
		if (previous != null) {
			// Aborted outside the lock, so a slow abort does not hold up other threads using the
			// map.
			previous.abort();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					calculation.run();
				} finally {
					synchronized (calculations) {
						// Removes the entry only while it still maps to this calculation; a newer
						// one for the same model stays.
						calculations.remove(m, calculation);
					}
				}
			}
		}).start();
	}

	private void abortCalculations(Project p) {
		// Entries are taken out under the lock and aborted after it is released. Their threads'
		// later removes then find nothing.
		ArrayList<CalculationWrapper> running = new ArrayList<>();
		synchronized (calculations) {
			for (Model m : p.getModels()) {
				CalculationWrapper c = calculations.remove(m);
				if (c != null) {
					running.add(c);
				}
			}
		}
		for (CalculationWrapper c : running) {
			c.abort();
		}
	}

	/**
	 * Asks whether to save the current project before it is closed; may be called from any
	 * thread.
	 *
	 * @return false when the user cancels or saving fails
	 */
	public boolean confirmClose() {
		final Project p = currentProject;
		// Starts as cancel, so a failed or interrupted dialog keeps the project open. Closing the
		// dialog with its frame button returns CLOSED_OPTION, which also falls to the default.
		final int[] answer = { JOptionPane.CANCEL_OPTION };
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				answer[0] = JOptionPane.showConfirmDialog(Window.this,
						"Do you want to save the changes to the project " + p.getName() + "?", "Unsaved changes",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			}
		});
		switch (answer[0]) {
		case JOptionPane.YES_OPTION:
			// Saving runs on the calling thread after the dialog has closed.
			return save(p);
		case JOptionPane.NO_OPTION:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Saves the project to its file and tells the user when that fails; may be called from any
	 * thread.
	 *
	 * @return false when saving fails
	 */
	public boolean save(Project p) {
		try {
			ProjectExporter.save(p);
			return true;
		} catch (Exception e) {
			log.error("Could not save the project.", e);
			runOnEventThread(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(Window.this, "The project could not be saved.", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			});
			return false;
		}
	}

	/**
	 * Redraws every model of the current project after the settings changed.
	 */
	@Override
	public void update(Observable o, Object arg) {
		Project p = currentProject;
		if (p == null) {
			return;
		}
		for (Model m : p.getModels()) {
			m.getDrawController().refresh();
		}
	}

	/**
	 * Gives the current project new data. When it had data before, the indicators of every model
	 * are substituted: matches[i] is the index in d's indicators for the project's used indicator
	 * i, or -1 to remove it; null matches them by name.
	 */
	public void setData(Data d, int[] matches) {
		// Requires a current project.
		Project p = currentProject;
		if (p.hasData()) {
			ArrayList<GraphIndicator> usedIndicators = p.getUsedIndicators();
			if (matches == null) {
				// Computed once and used for every model of the project.
				matches = Data.matchIndicators(usedIndicators, d.getIndicators());
			}
			for (Model m : p.getModels()) {
				m.substituteIndicators(usedIndicators, d.getIndicators(), matches);
			}
		}
		p.setData(d);
		indicatorPanel.setData(d);
		// Existing results were calculated with the old data, so every model is recalculated.
		calculateAllModels();
	}

	public Model getCurrentModel() {
		return currentModel;
	}

	public Project getCurrentProject() {
		return currentProject;
	}

	public IndicatorTransferHandler getIndicatorTransferHandler() {
		return indicatorTransferHandler;
	}

	public StatusBarMessageHandler getStatusBarMessageHandler() {
		return statusBarMessageHandler;
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}

	/**
	 * Runs r on the event dispatch thread and waits for it; it may be called from any thread.
	 */
	public static void runOnEventThread(Runnable r) {
		// invokeAndWait must not be called on the event dispatch thread itself, so the task runs
		// directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException | InvocationTargetException e) {
				// A failure is only logged. The caller goes on as if r had finished, so any values
				// r should set keep their defaults.
				log.error(e);
			}
		}
	}
}
