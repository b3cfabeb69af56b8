/*
 * Starts the application and holds the one shared session: current project, loaded settings and
 * main window. The constructor records the instance, runs startupProcedure, then either loads a
 * project named on the command line or shows the start screen. Project changes go through
 * setProject, which asks before replacing unsaved work, and settings changes reach the window as
 * an observer.
 */
package de.allezo.core;

import de.allezo.gui.dialogs.StartScreen;
import de.allezo.gui.window.Window;
import de.allezo.io.file.project.importer.ProjectImporter;
import de.allezo.io.file.project.importer.ProjectImporterPLSP;
import de.allezo.io.file.settings.importer.SettingsImporterXML;
import de.allezo.model.Project;
import de.allezo.util.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Observable;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class Session extends Observable {

  private static final Logger log = Logger.getLogger(Session.class);

  /* PROGRAM INFORMATION */
  public static final String PROGRAM_NAME = "ADANCO";
  public static final Version PROGRAM_VERSION = new Version(2,4,1);
  public static final String PROGRAM_YEAR = "2024";
  /**
   * Set by a leading --dev argument; keeps console output from being redirected to the output
   * file.
   */
  public static boolean DEVMODE = false;
  public static boolean TESTMODE = false;
  public static final String CONFIG_FILENAME = Environment.getApplicationDataFolder() + Environment.fileSeparator+"config.xml";
  public static final String OUTPUT_FILENAME = Environment.getApplicationDataFolder() + Environment.fileSeparator+"output";
  public static final String HELP_FILENAME = "help_2-4-0.html";  
  public static final String CSS_DIR = "bootstrap-3.3.5-dist";
  private static final Locale LOCALE = Locale.ENGLISH;
  
  /* MODEL */
  private Project currentProject_ = null;
  private SessionSettings settings_;

  /* GUI */
  private Window window_;
  private StartScreen startscreen_;

  /* SINGLETON */
  private static Session instance;

  public static void main(String[] args) {
    System.out.println("Operating system:\t" + Environment.OperatingSystem + "\n" 
                      +"application dir:\t" + Environment.applicationDataDir+
                      "\nComputer ID:\t" +  Environment.getComputerID());
    new Session(args);
  }

  /**
   * The instance is stored first so getSession works for code called during startup.
   */
  public Session(String ... args) {
    instance = this;
    int firstPathIndex = 0;
    // Only the first argument is checked for the flag; all later ones become the path.
    if(args.length > 0 && args[0].trim().equals("--dev")) {
      Session.DEVMODE = true;
      firstPathIndex = 1;
    }
    // Runs before load because setProject uses the window created here.
    startupProcedure();
    StringBuilder sb = new StringBuilder();
    // Rejoins the remaining arguments with spaces, so a path split by the shell is rebuilt: a and
    // b.plsp give "a b.plsp ", trimmed in load.
    for(int i = firstPathIndex; i < args.length; i++) {
      sb.append(args[i]).append(" ");
    }
    String path = sb.toString();
    if (!path.trim().isEmpty()) {
      load(path);
      initializeWindow();
    }
    else {
      // Without a path the main window stays hidden until closeStartScreen(true).
      startscreen_ = new StartScreen();
      startscreen_.setVisible(true);
    }
  }

  public static Session getSession() {
    return instance;
  }

  public Project getProject() {
    return currentProject_;
  }

  public SessionSettings getSettings() {
    return settings_;
  }

  private void load(final String path) {
    // Imports on a separate thread; on an IO failure it logs, shows an error and exits with status
    // 1.
    new Thread() {

      @Override
      public void run() {
        ProjectImporter pi = new ProjectImporterPLSP();
        try {
          File f = new File(path.trim());
          Project p = pi.importProject(f);
          Session.this.setProject(p);
        } catch (IOException e) {
          log.error(e);
          pi.showErrorMessage(e.getMessage(), path, null);
          System.exit(1);
        }
      }

    }.start();

  }

  public void setProject(Project project) {
    // If the user declines to close unsaved work, project and window stay unchanged; the window
    // gets old and new project before the field switches.
    if (closeProject()) {
      window_.setProject(currentProject_, project);
      currentProject_ = project;
      window_.calculateAllModels();
    }
  }

  private boolean closeProject() {
    if (currentProject_ != null && !currentProject_.isSaved()) {
      log.debug("Unsaved changes, opening dialog");
      return window_.confirmClose();
    }
    return true;
  }

  public void setSettings(SessionSettings settings) {
    this.settings_ = settings;
    // setChanged is required, or notifyObservers sends nothing to the window.
    this.setChanged();
    this.notifyObservers(settings);
  }

  public Window getWindow() {
    return window_;
  }

  public void startupProcedure() {
    // Unless in dev mode, standard output and error go to the output file; if it cannot be opened,
    // output stays on the console.
    if (!DEVMODE) {
      try {
        PrintStream out = new PrintStream(new FileOutputStream(Session.OUTPUT_FILENAME));
        System.setOut(out);
        System.setErr(out);
      } catch (FileNotFoundException e) {
        log.error("Default output file not found.", e);
      }
    }
    if (Environment.OperatingSystem == Environment.OS.Mac) {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", PROGRAM_NAME);
      System.setProperty("apple.awt.fakefullscreen", "true");
    }
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      Locale.setDefault(LOCALE);
      JComponent.setDefaultLocale(LOCALE);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
      log.error("Could not set look and feel.", e);
    }
    try {
      // A missing file only logs; any other import failure also shows a message. Both fall back to
      // defaults.
      this.settings_ = SettingsImporterXML.importSettings(CONFIG_FILENAME);
    } catch (FileNotFoundException e) {
      log.error("No settings file present. Using default settings.", e);
      this.settings_ = SessionSettings.getDefaultSettings();
    } catch (Exception e) {
      log.error("Error while loading settings. Using default settings instead.", e);
      Window.showSettingsImportErrorMessage();
      this.settings_ = SessionSettings.getDefaultSettings();
    }
    window_ = new Window(this);
    this.addObserver(window_);
  }
  
  public void invalidate() {
    setChanged();
    notifyObservers();
  }

  public void shutdownProcedure() {
    // Exits, after saving settings, only with no project, a saved project or the user's consent;
    // otherwise nothing happens.
    if ((currentProject_ == null) || currentProject_.isSaved() || window_.confirmClose()) {
      settings_.save();
      System.exit(0);
    }
  }

  private void initializeWindow() {
    window_.setVisible(true);
    window_.invalidate();
    window_.calculateAllModels();
  }

  public void closeStartScreen(boolean onStartup) {
    // Does nothing if no start screen was shown; the window is initialized only when onStartup is
    // true.
    if (startscreen_ != null) {
      startscreen_.dispose();
      if(onStartup) {
        initializeWindow();
      }
    }
  }

}
