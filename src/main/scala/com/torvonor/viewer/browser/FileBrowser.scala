/*
 * Runs a file-system browser dialog in which the user picks a folder or file, or cancels, and the
 * choice is passed to a callback. FileBrowser holds the shared state: the current folder, the
 * folder-only flag and the callback. User input goes from FileBrowserUi's widgets and keys to
 * FileBrowserAction, which stores the target path in FileUpdater and starts a reload. FileUpdater
 * and DeviceUpdater fill the file and drive lists inside cancelable futures that run on the
 * DeviceManager.MtpAsync executor. The screen reports its data as loaded only when both futures
 * hold a result, and openFolder must be called before the open action so that the callback is set.
 */
package com.torvonor.viewer.browser

import com.ixledex.io.event.{ActionEvent, ChangeEvent, KeyEvent, KeyListener}
import com.ixledex.io.log.Log
import com.ixledex.opengl.{IGL, IGLApi}
import com.ixledex.scene.SceneView
import com.ixledex.ui.widget.{Label, List, ListElementLabel, Panel, TextField, Widget}
import com.ixledex.ui.widget.bind.BindToName
import com.torvonor.manager.BookManager
import com.torvonor.manager.device.DeviceManager
import com.torvonor.util.async.{CancelableFuture, Threading}
import com.torvonor.util.io.FsPath
import com.torvonor.viewer.{DialogScreen, IScreenUi, ScreenManager, Text}
import com.torvonor.viewer.ui.UiStyle

import java.util.regex.Pattern
import scala.concurrent.Future

final class FileBrowser(override val screenManager: ScreenManager) extends DialogScreen {
  val manager: BookManager = screenManager.torvoNor.manager

  private[browser] val action = new FileBrowserAction(this)
  private[browser] val browserUi = new FileBrowserUi(this)
  override val screenUi: IScreenUi = browserUi

  /**
   * Makes the first openFolder call the only one that browses browsingFolder and scans devices;
   * later calls reuse the folder and lists already loaded.
   */
  private[browser] var initialized = false

  private[browser] var openFolder: Boolean = true
  private[browser] var browsingFolder: FsPath = FsPath.of("/")

  private[browser] var openCallback: Option[FsPath] => Unit = null

  /**
   * Only changes browsingFolder, which openFolder reads on its first call, so setting this after
   * that call does not reload the listing.
   */
  def initialDir_=(p: FsPath): Unit = {
    browsingFolder = p
  }

  def initialDir: FsPath = browsingFolder

  /**
   * Always switches to folder mode; the flag is copied to both list element renderers so that they
   * size files and directories differently.
   */
  def openFolder(callback: Option[FsPath] => Unit): Unit = {
    openFolder = true
    openCallback = callback

    if(!initialized) {
      initialized = true

      action.browse(browsingFolder)
      action.refreshDevices
    }

    browserUi.listElementFs.onlyDir = openFolder
    browserUi.listElementDrives.onlyDir = openFolder

    show
  }

  override def update(glApi: IGLApi, sceneView: SceneView): Unit = {
  }

  override def isDataLoaded: Boolean = {
    !browserUi.isDataLoading
  }
}

private final class FileBrowserAction(screen: FileBrowser) {
  /**
   * Browses only when the parsed path differs from the one FileUpdater holds, so text that
   * browse(FsPath) wrote into the field does not start a second reload.
   */
  def browse(path: String): Unit = {
    val p = FsPath.of(path.trim)
    if ((screen.browserUi.fsUpdater.in == null && p != null) || screen.browserUi.fsUpdater.in != p) {
      browse(p)
    }
  }

  /**
   * The updater's input is set before update, because update cancels any running listing and
   * requests a new one that reads in.
   */
  def browse(path: FsPath): Unit = {
    screen.browserUi.fsUpdater.in = path
    screen.browserUi.input.setText(appendSeparator(path))
    screen.browsingFolder = path
    screen.browserUi.fsUpdater.update
  }

  /**
   * Adds the path's own separator to directories, so "C:\docs" gives "C:\docs\" and "/home/a"
   * gives "/home/a/"; file paths stay as they are and null gives an empty string.
   */
  private def appendSeparator(path: FsPath): String = {
    if (path == null) {
      ""
    } else {
      val p = path.path
      val c = if (p contains '\\') '\\' else '/'
      if (path.isDir && !p.endsWith(c.toString)) p + c else p
    }
  }

  def refreshFs: Unit = {
    screen.browserUi.fsUpdater.in.refresh
    screen.browserUi.fsUpdater.update
  }

  def refreshDevices: Unit = {
    screen.browserUi.deviceUpdater.update
  }

  /**
   * The callback runs before the screen exits; None is the cancel result, which Esc sends.
   */
  def open(path: Option[FsPath]): Unit = {
    screen.openCallback(path)
    screen.exit
  }
}

/**
 * The updaters and renderers are built before loadUi runs, and the bound widget fields stay null
 * until readUi invokes init.
 */
private final class FileBrowserUi(val screen: FileBrowser) extends IScreenUi {
  private[browser] val fsUpdater = new FileUpdater(this)
  private[browser] val deviceUpdater = new DeviceUpdater(this)

  private[browser] val listElementFs = new FsPathListElement(false)
  private[browser] val listElementDrives = new FsPathListElement(true)

  private var uiPanel: Widget = _

  @BindToName("filebrowse-input") private[browser] var input: TextField = _
  @BindToName("filebrowse-open") private[browser] var open: Label = _
  @BindToName("filebrowse-bar") private[browser] var bar: NavigationBar[FsPath] = _
  @BindToName("filebrowse-files") private[browser] var files: List[FsPath] = _
  @BindToName("filebrowse-drives") private[browser] var drives: List[FsPath] = _

  loadUi

  override def contents: Widget = uiPanel

  private def loadUi: Unit = {
    screen.screenManager.readUi[Panel]("/com/torvonor/viewer/browser/file-browser.ui.json")((panel: Panel) => {
      init(panel)

      panel.addKeyListener(new KeyListener {
        override def keyReleased(e: KeyEvent): Boolean = {
          e.getKeyCode match {
            case 27 => // Esc
              screen.action.open(None)
              true
            case 116 => // F5
              screen.action.refreshFs
              screen.action.refreshDevices
              true
            case _ =>
              false
          }
        }

        override def keyTyped(e: KeyEvent): Boolean = {
          false
        }

        override def keyPressed(e: KeyEvent): Boolean = {
          false
        }
      })
    })
  }

  private def init(widget: Panel): Unit = {
    // Must run first, because it fills the @BindToName fields that the following listeners use.
    widget.bindTo(this)

    input.addChangeListener((e: ChangeEvent) => screen.action.browse(input.getText))

    open.setTextObject(Text.Open)
    // Stays disabled until FileUpdater finishes a listing, and Open always picks the folder being
    // browsed.
    open.setEnabled(false)
    open.addActionListener((e: ActionEvent) => screen.action.open(Some(screen.browsingFolder)))

    bar.pathCallback = (path: FsPath) => screen.action.browse(path)

    files.setElementWidget(listElementFs)
    files.addActionListener((_: ActionEvent) => {
      val element = files.getSelectedElement
      // Activating a directory browses into it, and activating anything else opens it at once.
      if (element.isDir) screen.action.browse(element) else screen.action.open(Some(element))
    })

    drives.setElementWidget(listElementDrives)
    // Browses only while the selection is adjusting; the drive list stays hidden until
    // DeviceUpdater finds at least one entry.
    drives.addActionListener((_: ActionEvent) => if (drives.isValueAdjusting) screen.action.browse(drives.getSelectedElement))
    drives.setVisible(false)

    uiPanel = widget
  }

  override def isLoaded: Boolean = contents != null

  override def destroy(gl: IGL): Unit = {}

  def isDataLoading: Boolean = fsUpdater.isDataLoading || deviceUpdater.isDataLoading
}

private final class DeviceUpdater(browserUi: FileBrowserUi) {
  /**
   * A single reusable future whose body reloads the drive list; update cancels the current run and
   * requests a new one.
   */
  private val future: CancelableFuture[Unit] = CancelableFuture.cancelableFuture {
    Future {
      browserUi.drives.setElements(FsPath.listDriveAndDevices().toArray)
      browserUi.drives.setVisible(browserUi.drives.getNumElements > 0)
    }(Threading.toExecutionContext(DeviceManager.MtpAsync))
  }

  def update: Unit = {
    future.cancel
    future.getOrRequest
  }

  def isDataLoading: Boolean = future.get.isEmpty
}

private final class FileUpdater(browserUi: FileBrowserUi) {
  /**
   * Volatile because the UI side writes it and process reads it on the executor thread.
   */
  @volatile var in: FsPath = _

  private val future: CancelableFuture[Unit] = CancelableFuture.cancelableFuture {
    Future {
      process
    }(Threading.toExecutionContext(DeviceManager.MtpAsync))
  }

  def update: Unit = {
    future.cancel
    future.getOrRequest
  }

  def isDataLoading: Boolean = future.get.isEmpty

  /**
   * When the typed path does not exist, its name becomes a filter on the parent's listing, so
   * "/home/u/doc*" lists /home/u and keeps names matching "doc(.*)(.*)". With a null input or a
   * missing parent, the bar is cleared and the list is left empty.
   */
  private def process: Unit = {
    try {
      browserUi.open.setEnabled(false)
      browserUi.files.removeAll()

      if (in == null) {
        browserUi.bar.path = null
        return
      }

      var f: FsPath = in
      val regex = if (!f.exists) toRegex(f.name.toLowerCase) else null
      if (!f.exists) {
        f = f.parent
        if (f == null || !f.exists) {
          browserUi.bar.path = null
          return
        }
      }

      val filterAll: String => Boolean = (p: String) => regex == null || regex.matcher(p).matches()

      val unsortedNodes = f.childNodes
      // Each node's isDir is read once here, so sorting and filtering do not query the file system
      // again.
      val isDirCached = unsortedNodes.map(p => (p, p.isDir)).toMap
      // directories first, then by name ignoring case
      val nodes = unsortedNodes.sorted(new Ordering[FsPath] {
        override def compare(o1: FsPath, o2: FsPath): Int = {
          // Boolean compareTo places true above false, so negating it puts directories before
          // files.
          val c = isDirCached(o1).compareTo(isDirCached(o2))
          if(c != 0) -c else o1.toString.compareToIgnoreCase(o2.toString)
        }
      })
      val elements = for {
        node <- nodes
        // Directories are always kept; the name filter applies only to other entries.
        if isDirCached(node) || filterAll(node.name.toLowerCase)
        // && binds tighter than ||, so in folder mode only directories are enabled, and otherwise
        // every entry is.
        enabled = browserUi.screen.openFolder && isDirCached(node) || !browserUi.screen.openFolder
      } yield (node, enabled)

      browserUi.files.setElements(elements.map(_._1).toArray)
      for (i <- 0 until elements.size) {
        browserUi.files.setElementEnabled(i, elements(i)._2)
      }

      // Reached only after a listing succeeds; on an exception the stack is logged and Open stays
      // disabled.
      browserUi.open.setEnabled(true)
      browserUi.bar.path = f
      refreshSelectedDrive(f)
    } catch {
      case t: Throwable =>
        Log.printStack(t)
    }
  }

  /**
   * Selects the first drive that equals f or contains it, and leaves the selection unchanged when
   * none matches.
   */
  private def refreshSelectedDrive(f: FsPath): Unit = {
    val list = browserUi.drives
    val drive = Stream.range(0, browserUi.drives.getNumElements, 1)
      .map(list.getElement).find(drive => f == drive || f.isChildOf(drive))
    if (drive.isDefined) browserUi.drives.setSelectedElement(drive.get)
  }

  // wildcard name filter: "*" matches anything and any suffix is allowed
  private def toRegex(regex: String): Pattern = {
    // Parentheses are escaped before "*" is replaced, so the inserted groups stay intact: "a*(1)"
    // becomes "a(.*)\(1\)(.*)". A compile failure returns null, which filterAll treats as matching
    // everything.
    try {
      Pattern.compile(regex.replace("(", "\\(").replace(")", "\\)").replace("*", "(.*)") + "(.*)")
    } catch {
      case e: Throwable => null
    }
  }
}

/**
 * Only an instance built with selected true uses the selected and pre-selected styles; the drive
 * list uses true and the file list uses false.
 */
private final class FsPathListElement(selected: Boolean) extends ListElementLabel[FsPath] {

  var onlyDir: Boolean = _

  override def updateElementWidgetState(list: List[FsPath], index: Int, state: List.ElementState): Unit = {
    val label = list.getWidget(index).asInstanceOf[Label]
    if (state == List.ElementState.selected && selected) label.setStyle(UiStyle.StyleLabelListSelected)
    else if (state == List.ElementState.preSelected && selected) label.setStyle(UiStyle.StyleLabelListPreSelected)
    else label.setStyle(UiStyle.StyleLabelList)
    // In folder-only mode, directories get the normal font size and files get the small one.
    label.setFontSize(if (onlyDir) {
      if (getElementFromWidget(list, index).isDir) UiStyle.FontSize
      else UiStyle.FontSizeSmall
    } else {
      UiStyle.FontSize
    })
  }
}
