package com.torvonor.viewer.browser

import com.ixledex.ui.widget.{Label, LinearLayout, Panel, Orientation, ScrollPane}
import com.torvonor.manager.BookFolder
import com.torvonor.util.Generator
import com.torvonor.util.io.FsPath
import com.torvonor.viewer.ui.UiStyle

private object NavigationBar {

  def toPathName(p: Any) = p match {
    case p: BookFolder    => p.name
    case p: FsPath        => p.name
  }

  def toParent(p: Any): Option[Object] = p match {
    case p: BookFolder  => p.parent
    case p: FsPath      => Option(p.parent)
  }

}

/**
  * A navigation bar to summarized and navigate in a path.
  */
final class NavigationBar[Path <: Object]() extends ScrollPane {
  import NavigationBar._
  /* The callback to call when a path is selected */
  type PathCallback = (Path => Unit)

  /* The container with all path items */
  private val container = new Panel()
  container.setInsets(0,0,0,0)
  container.setLayout(new LinearLayout(Orientation.horizontal))
  add(container)

  // Scrolls only horizontally, and the horizontal scroll bar widget itself is not shown.
  setVerticalScrollEnabled(false)
  remove(getHorizontalScroll())

  /* The current browsed path */
  private var rootPath: Path = _

  /* The callback to call when a path is selected */
  var pathCallback: PathCallback = _

  /** Sets the current browsed path */
  def path_=(path: Path) = {
    rootPath = path
    syncPath
  }

  /** Returns the current browsed path */
  def path = rootPath

  /* Synchronizes the path with the components view */
  private def syncPath: Unit = synchronized {
    container.removeAll()
    if (path != null) {
      val items =
        // A missing parent becomes null; reverse flips the generated chain before grid columns are
        // assigned.
        Generator.onIterable(path)(p => toParent(p).getOrElse(null).asInstanceOf[Path])
          .map(new PathItem(_)).reverse
      var index = 0
      
      for (item <- items) {
        val l = new Label(item)
        l.setStyle(UiStyle.StyleLabelButton)
        l.addActionListener { _ =>
          // Clicking the current path does nothing, and nothing happens while no callback is set.
          if (pathCallback != null && item.path != rootPath) {
            pathCallback(item.path)
          }
        }
        l.getConstraint.setGrid(index, 0).setWeight(1, 1).setFill(true, true)
        container.add(l)
        index = index + 1
      }
    }
  }

  /** A simple path item with toString */
  private final class PathItem(val path: Path) {
    /**
     * The name is read once, when the bar is rebuilt.
     */
    private val string = toPathName(path)

    override def toString = string
  }
}
