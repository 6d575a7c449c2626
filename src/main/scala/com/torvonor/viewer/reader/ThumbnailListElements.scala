/*
 * Supplies the list adapter and item widget for the page thumbnail strip. ThumbnailListElements
 * creates a PageWidget for each Page and reads the Page back from the widget at an index, and it
 * ignores element state changes. PageWidget stacks a black placeholder, a 1-based page number and
 * a loading label in a grid layout. It loads its thumbnail asynchronously, and a left click jumps
 * the reader to its page.
 */
package com.torvonor.viewer.reader

import com.ixledex.font.Anchor
import com.ixledex.io.event.MouseEvent
import com.ixledex.math.Color4
import com.ixledex.ui.widget._
import com.ixledex.ui.widget.List.ElementState
import com.ixledex.ui.UI
import com.torvonor.reader.Page
import com.torvonor.util.async.Threading
import com.torvonor.viewer.Text
import com.torvonor.viewer.ui.ImageManager
import com.torvonor.viewer.ui.UiStyle._

class ThumbnailListElements(val action: ReaderAction, val images: ImageManager)
    extends IElementWidget[List[Page], Page] {

  override def createWidgetFromElement(list: List[Page], index: Int, page: Page): Widget =
    new PageWidget(page, index, action, images)

  override def getElementFromWidget(list: List[Page], index: Int): Page =
    // The cast holds only while every widget in the list was made by createWidgetFromElement.
    list.getWidget(index).asInstanceOf[PageWidget].page

  override def updateElementWidgetState(
      list: List[Page],
      index: Int,
      state: ElementState
  ): Unit = ()
}

class PageWidget(val page: Page, private var index: Int, action: ReaderAction, images: ImageManager)
    extends Panel {
  import com.torvonor.viewer.ui.UIAsync._

  setLayout(new GridLayout)

  val bg = new Widget
  bg.setBackgroundColor(Color4.black)
  // The placeholder stays 64 by 256 until the thumbnail arrives and is resized to the sprite.
  bg.setSize(64, 256)
  bg.getConstraint.setWeight(1f, 1f).setFill(true, true)
  add(bg)

  val pageNumber = new Label(index + 1)
  pageNumber.setStyle(StylePageNumber)
  pageNumber.getConstraint.setAnchor(Anchor.TopRight)
  add(pageNumber)

  val loadingLabel = new Label(Text.Loading)
  loadingLabel.setStyle(StyleLabel)
  loadingLabel.getConstraint.setAnchor(Anchor.Center)
  add(loadingLabel)

  // The thumbnail loads on UiHeavyLoader and is applied on UiBackgroundLoader; a None result
  // leaves the loading label visible.
  page.getThumbnailAsync(Threading.toExecutionContext(UiHeavyLoader)).onSuccess {
    case Some(image) =>
      val sprite = images.create(image)
      bg.setBackground(sprite)
      bg.setSize(sprite.getWidth, sprite.getHeight)
      loadingLabel.setVisible(false)
  }(Threading.toExecutionContext(UiBackgroundLoader))

  def pageIndex: Int = index

  /**
   * The setter keeps the label in step with the index: index 4 shows 5. Clicks still use
   * page.index, not this index.
   */
  def pageIndex_=(i: Int): Unit = {
    index = i
    pageNumber.setTextObject(index + 1)
  }

  override def onMouseClicked(ui: UI, e: MouseEvent): Boolean =
    // Only button 1 is handled; other buttons are left unconsumed.
    if (e.getButton != 1)
      false
    else {
      action.readPage(page.index)
      true
    }
}
