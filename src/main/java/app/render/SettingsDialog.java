/*
 * Presents a modal Swing dialog where the user picks the OpenGL API, fullscreen or windowed mode,
 * a screen resolution and a windowed size, and writes the choices into ApplicationSettings when
 * Save is pressed. The static show method is the entry point: it switches to the system look and
 * feel, shows the dialog, then restores the previous look and feel. Widgets are built lazily by
 * their getters and placed by getContents, and the fullscreen checkbox decides whether the
 * resolution list or the size fields are enabled. Closing the window or pressing Escape ends the
 * whole process.
 */
package app.render;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.DisplaySettings;
import com.ixledex.io.log.Log;
import com.ixledex.math.Size;
import com.ixledex.opengl.GLApiName;
import com.ixledex.util.Array;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SettingsDialog extends JDialog implements KeyListener {

  private static final long serialVersionUID = 1L;

  /**
   * Because the dialog is modal, setVisible blocks until it is closed, so the look and feel is
   * restored only afterwards. With no API available, the constructor has already shown a message
   * and disposed, and the dialog is not shown.
   */
  public static void show(ApplicationSettings settings) {
    LookAndFeel previousLookAndFeel = UIManager.getLookAndFeel();

    try {
      // A failure here is ignored, and the current look and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Throwable e) {
      // can't set os L&F
    }

    SettingsDialog dialog = new SettingsDialog(settings);
    if (!dialog.renderers.isEmpty()) {
      dialog.setVisible(true);
    }

    try {
      UIManager.setLookAndFeel(previousLookAndFeel);
    } catch (Throwable e) {
      // can't set old L&F
    }
  }

  private final ApplicationSettings settings;

  /**
   * Distinct sizes from the default screen's display modes, filled by getResolutionList; the
   * list's row indices match the indices here, which saveSettings relies on.
   */
  private Vector<Size> resolutions = null;

  /**
   * Read when the dialog is constructed; an empty array means no API can be offered.
   */
  private final Array<GLApiName> renderers = GLApiName.getApiAvailables();

  private JPanel contents = null;

  private JLabel resolutionLabel = null;

  private JList<String> resolutionList = null;

  private JLabel fullscreenLabel = null;

  private JCheckBox fullscreenCheckBox = null;

  private JButton validateButton = null;

  private JLabel componentSizeLabel = null;

  private JLabel rendererLabel = null;

  private JList<GLApiName> openglApiList = null;

  private JTextField widthField = null;

  private JTextField heightField = null;

  private JLabel separatorLabel = null;

  /**
   * Fullscreen enables the resolution list, and windowed mode enables the size fields. Since each
   * getter builds its widget on first call, this also works while the checkbox is still being
   * created.
   */
  private void updateEnabledState() {
    boolean isFullscreen = getFullscreenCheckBox().isSelected();

    getResolutionLabel().setEnabled(isFullscreen);
    getResolutionList().setEnabled(isFullscreen);

    getComponentSizeLabel().setEnabled(!isFullscreen);
    getWidthField().setEnabled(!isFullscreen);
    getSeparatorLabel().setEnabled(!isFullscreen);
    getHeightField().setEnabled(!isFullscreen);
  }

  /**
   * Returns -1 when the text is empty or not an integer; a typed negative number also comes back
   * below zero, and callers treat any negative value as invalid.
   */
  private int parseWidth() {
    try {
      return Integer.parseInt(getWidthField().getText());
    } catch (Exception e) {
      // can't parse field
    }
    return -1;
  }

  /**
   * Same rule as parseWidth, for the height field.
   */
  private int parseHeight() {
    try {
      return Integer.parseInt(getHeightField().getText());
    } catch (Exception e) {
      // can't parse field
    }
    return -1;
  }

  private SettingsDialog(ApplicationSettings settings) {
    this.settings = settings;
    // Display settings must exist before the widget getters read fullscreen and resolution from
    // them.
    if (settings.getDisplaySettings() == null) {
      settings.setDisplaySettings(new DisplaySettings());
    }
    setModal(true);
    setAlwaysOnTop(true);
    setContentPane(getContents());
    setTitle("Settings - Sample Studio - samplestudio.example");
    setSize(320, 260);
    setLocationRelativeTo(null);
    setContentPane(getContents());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // The dialog is also registered on each widget, so keyTyped sees keys wherever focus sits.
    addKeyListener(this);
    // Closing the window exits the JVM; dispose from the Save button does not fire windowClosing,
    // so saving lets show return normally.
    addWindowListener(new WindowAdapter() {
      @Override
      public final void windowClosing(WindowEvent event) {
        System.exit(0);
      }
    });

    // Without any API the dialog disposes itself, and show checks the same condition before making
    // it visible.
    if (renderers.isEmpty()) {
      JOptionPane.showMessageDialog(null, "OpenGL Api not found, please contact support.");
      dispose();
    }
  }

  private JPanel getContents() {
    if (contents == null) {
      // The layout uses rows 1 to 5 of a four-column grid: labels sit in column 0 with an 18-pixel
      // left margin, and the right-hand widgets span columns 1 to 3.
      GridBagConstraints c_rendererLabel = new GridBagConstraints(
          0, 1, 1, 1,
          0.0, 0.0,
          GridBagConstraints.NORTH, GridBagConstraints.BOTH,
          new Insets(4, 18, 0, 0),
          0, 0);
      GridBagConstraints c_openglApiList = new GridBagConstraints(
          1, 1, 3, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH,
          new Insets(4, 4, 0, 18),
          0, 0);
      GridBagConstraints c_fullscreenLabel = new GridBagConstraints(
          0, 2, 1, 1,
          0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(4, 18, 0, 0),
          0, 0);
      GridBagConstraints c_fullscreen = new GridBagConstraints(
          1, 2, 3, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
          new Insets(4, 0, 0, 18),
          0, 0);
      GridBagConstraints c_resolutionLabel = new GridBagConstraints(
          0, 3, 1, 1,
          0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(4, 18, 0, 0),
          0, 0);
      // Only the resolution list has vertical weight, so it takes any extra height when the dialog
      // grows.
      GridBagConstraints c_resolutionList = new GridBagConstraints(
          1, 3, 3, 1,
          1.0, 1.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH,
          new Insets(4, 4, 0, 18),
          0, 0);
      GridBagConstraints c_resolutionSizeLabel = new GridBagConstraints(
          0, 4, 1, 1,
          0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(4, 18, 4, 0),
          0, 0);
      // The width and height fields share horizontal weight equally, with the x label between them
      // at its natural size.
      GridBagConstraints c_resolutionWidth = new GridBagConstraints(
          1, 4, 1, 1,
          1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 4),
          0, 0);
      GridBagConstraints c_resolutionSeparator = new GridBagConstraints(
          2, 4, 1, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 4),
          0, 0);
      GridBagConstraints c_resolutionHeight = new GridBagConstraints(
          3, 4, 1, 1,
          1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH,
          new Insets(4, 4, 4, 18),
          0, 0);
      GridBagConstraints c_validateButton = new GridBagConstraints(
          0, 5, 4, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH,
          new Insets(4, 18, 10, 18),
          0, 0);

      contents = new JPanel();
      contents.setLayout(new GridBagLayout());
      contents.add(getRendererLabel(), c_rendererLabel);
      contents.add(getOpenglApiList(), c_openglApiList);
      contents.add(getFullscreenLabel(), c_fullscreenLabel);
      contents.add(getFullscreenCheckBox(), c_fullscreen);

      contents.add(getResolutionLabel(), c_resolutionLabel);
      contents.add(new JScrollPane(getResolutionList()), c_resolutionList);

      contents.add(getComponentSizeLabel(), c_resolutionSizeLabel);
      contents.add(getWidthField(), c_resolutionWidth);
      contents.add(getSeparatorLabel(), c_resolutionSeparator);
      contents.add(getHeightField(), c_resolutionHeight);

      contents.add(getValidateButton(), c_validateButton);

      Size sceneSize = settings.getSceneSize();

      if (sceneSize == null) {
        // Without a saved scene size, the fields start at 640 by 480.
        sceneSize = new Size(640, 480);
      }

      if (sceneSize != null) {
        getHeightField().setText(Integer.toString(sceneSize.height));
        getWidthField().setText(Integer.toString(sceneSize.width));
      }

      // getResolutionList already selected the saved resolution if it matched a row; this scrolls
      // so that row is visible.
      int selectedIndex = getResolutionList().getSelectedIndex();

      if (selectedIndex != -1) {
        getResolutionList().ensureIndexIsVisible(selectedIndex);
      }
    }
    return contents;
  }

  private JCheckBox getFullscreenCheckBox() {
    if (fullscreenCheckBox == null) {
      fullscreenCheckBox = new JCheckBox();
      fullscreenCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
      // updateEnabledState runs before the change listener is added, so the initial enabled states
      // match the saved fullscreen flag.
      fullscreenCheckBox.setSelected(settings.getDisplaySettings().isFullscreen());
      fullscreenCheckBox.addKeyListener(this);
      updateEnabledState();
      fullscreenCheckBox.addChangeListener(new ChangeListener() {
        @Override
        public final void stateChanged(ChangeEvent e) {
          updateEnabledState();
        }
      });
    }
    return fullscreenCheckBox;
  }

  private JLabel getFullscreenLabel() {
    if (fullscreenLabel == null) {
      fullscreenLabel = new JLabel("Fullscreen");
    }
    return fullscreenLabel;
  }

  private JLabel getResolutionLabel() {
    if (resolutionLabel == null) {
      resolutionLabel = new JLabel();
      resolutionLabel.setText("Screen resolution");
      // Starts disabled; updateEnabledState sets its real state from the checkbox.
      resolutionLabel.setEnabled(false);
    }
    return resolutionLabel;
  }

  private JList<String> getResolutionList() {
    if (resolutionList == null) {
      Vector<Size> resolutions = new Vector<Size>();
      // Duplicate sizes are skipped using Size's equals, so several modes with the same width and
      // height can collapse into one row.
      for (DisplayMode item : GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getDefaultScreenDevice().getDisplayModes()) {
        Size size = new Size(item.getWidth(), item.getHeight());
        if (!resolutions.contains(size)) {
          resolutions.add(size);
        }
      }
      this.resolutions = resolutions;
      // The model reads the local vector captured when the list was built and shows each size as
      // width*height, e.g. 1920*1080.
      resolutionList = new JList<String>(new AbstractListModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public final int getSize() {
          return resolutions.size();
        }

        @Override
        public final Object getElementAt(int index) {
          Size size = resolutions.elementAt(index);
          return size.width + "*" + size.height;
        }
      });
      resolutionList.setVisible(true);
      resolutionList.setEnabled(false);
      resolutionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      resolutionList.addKeyListener(this);

      Size screenResolution = settings.getDisplaySettings().getScreenResolution();

      if (screenResolution != null) {
        String size = screenResolution.width + "*" + screenResolution.height;
        // Selection matches on the formatted text, so a saved resolution not among the current
        // display modes leaves nothing selected.
        resolutionList.setSelectedValue(size, true);
      }
    }
    return resolutionList;
  }

  private JLabel getRendererLabel() {
    if (rendererLabel == null) {
      rendererLabel = new JLabel("OpenGL Api");
    }
    return rendererLabel;
  }

  private JLabel getComponentSizeLabel() {
    if (componentSizeLabel == null) {
      componentSizeLabel = new JLabel("OpenGL size");
    }
    return componentSizeLabel;
  }

  private JTextField getWidthField() {
    if (widthField == null) {
      widthField = new JTextField();
      widthField.addKeyListener(new KeyAdapter() {
        @Override
        public final void keyReleased(KeyEvent event) {
          // On each key release, text that does not parse to a non-negative integer is cleared
          // entirely (e.g. 12a), four characters move focus onward, and longer text is cut to four
          // characters first (e.g. 12800 becomes 1280), so widths above 9999 cannot be entered.
          int value = parseWidth();
          if (value < 0) {
            getWidthField().setText("");
          } else if (getWidthField().getText().length() == 4) {
            getWidthField().transferFocus();
          } else if (getWidthField().getText().length() > 4) {
            getWidthField().setText(getWidthField().getText().substring(0, 4));
            getWidthField().transferFocus();
          }
        }

      });
      widthField.addKeyListener(this);
    }
    return widthField;
  }

  private JLabel getSeparatorLabel() {
    if (separatorLabel == null) {
      separatorLabel = new JLabel();
      separatorLabel.setText("x");
      separatorLabel.setHorizontalAlignment(SwingConstants.CENTER);
      separatorLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    }
    return separatorLabel;
  }

  private JTextField getHeightField() {
    if (heightField == null) {
      heightField = new JTextField();
      heightField.addKeyListener(new KeyAdapter() {
        @Override
        public final void keyReleased(KeyEvent event) {
          // Same filtering as the width field, limiting the height to four digits.
          int value = parseHeight();
          if (value < 0) {
            getHeightField().setText("");
          } else if (getHeightField().getText().length() == 4) {
            getHeightField().transferFocus();
          } else if (getHeightField().getText().length() > 4) {
            getHeightField().setText(getHeightField().getText().substring(0, 4));
            getHeightField().transferFocus();
          }
        }

      });
      heightField.addKeyListener(this);
    }
    return heightField;
  }

  private JList<GLApiName> getOpenglApiList() {
    if (openglApiList == null) {
      // When the API is editable, the list shows every available API and preselects the one
      // identical to the saved API; if none matches, it logs a message and falls back to the first
      // row.
      if (!settings.isGLApiReadOnly()) {
        openglApiList = new JList<GLApiName>(new AbstractListModel() {
          private static final long serialVersionUID = 1L;

          @Override
          public final int getSize() {
            return renderers.size();
          }

          @Override
          public final Object getElementAt(int index) {
            return renderers.get(index);
          }
        });
        int selected = -1;
        for (int i = 0; i < renderers.size(); i++) {
          if (renderers.get(i) == settings.getOpenGLApi()) {
            selected = i;
            break;
          }
        }
        if (selected == -1) {
          Log.println("OpenGL Api not found, please contact support.");
          selected = 0;
        }
        openglApiList.setSelectedIndex(selected);
      } else {
        // Read-only settings show a single row with the saved API and no selection; saveSettings
        // then leaves the API alone.
        openglApiList = new JList<GLApiName>(new AbstractListModel() {
          private static final long serialVersionUID = 1L;

          @Override
          public final int getSize() {
            return 1;
          }

          @Override
          public final Object getElementAt(int index) {
            return settings.getOpenGLApi();
          }
        });
      }
      openglApiList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      openglApiList.addKeyListener(this);
    }
    return openglApiList;
  }

  private JButton getValidateButton() {
    if (validateButton == null) {
      validateButton = new JButton("Save");
      validateButton.addKeyListener(this);
      validateButton.addActionListener(new ActionListener() {
        @Override
        public final void actionPerformed(ActionEvent event) {
          // Settings are written before dispose, which returns control to show without exiting.
          saveSettings(SettingsDialog.this);
          dispose();
        }
      });
    }
    return validateButton;
  }

  @Override
  public final void keyTyped(KeyEvent keyEvent) {
    // escape quits the application
    if (keyEvent.getKeyChar() == 27) {
      System.exit(0);
    }
  }

  @Override
  public final void keyPressed(KeyEvent event) {
    // no need
  }

  @Override
  public final void keyReleased(KeyEvent event) {
    // no need
  }

  /**
   * Copies widget values into the settings. The fullscreen flag is always written, the resolution
   * only when a row is selected, and the scene size only when both fields parse to non-negative
   * numbers, e.g. width 800 with an empty height keeps the old size.
   */
  static void saveSettings(SettingsDialog dialog) {
    dialog.settings.getDisplaySettings().setFullscreen(dialog.getFullscreenCheckBox().isSelected());

    int selected = dialog.getResolutionList().getSelectedIndex();
    if (selected >= 0) {
      dialog.settings.getDisplaySettings().setScreenResolution(dialog.resolutions.get(selected));
    }

    int width = dialog.parseWidth();
    int height = dialog.parseHeight();
    Size size = width >= 0 && height >= 0 ? new Size(width, height) : null;
    if (size != null) {
      dialog.settings.setSceneSize(size);
    }

    if (!dialog.settings.isGLApiReadOnly()) {
      try {
        // The selected index maps into renderers because the editable list shows them in the same
        // order; any runtime exception here is logged and the API is kept.
        GLApiName api = dialog.renderers.get(dialog.getOpenglApiList().getSelectedIndex());
        // An unsupported choice is logged, and the previously saved API stays in effect.
        if (GLApiName.isSupported(api)) {
          dialog.settings.setOpenGLApi(api);
        } else {
          Log.printf("Renderer not supported (%s), using: %s\n", api.toString(),
              dialog.settings.getOpenGLApi().toString());
        }
      } catch (RuntimeException e) {
        Log.printStack(e, "while selecting renderer");
      }
    }
  }
}
