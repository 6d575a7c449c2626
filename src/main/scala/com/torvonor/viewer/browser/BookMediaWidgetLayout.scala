package com.torvonor.viewer.browser

import com.ixledex.font.Anchor
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{GridLayout, Label, Panel, Widget}
import com.torvonor.manager.BookManager
import com.torvonor.manager.device.DeviceManager
import com.torvonor.viewer.ui.{ImageManager, UiStyle}

/** Holds the complex layout and its most important parts, so that they are accessible from the outside. Created via [[BookMediaWidgetLayout create]]. */
case class BookMediaWidgetLayout(previewBg: Widget, preview: PreviewWidget, overlayPanel: Panel, title: Label)

object BookMediaWidgetLayout {
  /**
   * Upper bound passed to UiStyle.splitByLength for each line of the title text.
   */
  private val MaxLineLength = 18

  /** Creates the complex layout and adds each Widget in the correct order.
    *
    * Items that get created:
    * <ol>
    * <li>a preview background
    * <li>a preview
    * <li>a filled background that lies over the preview
    * <li>a <b>title</b> (main label of this widget)
    * </ol>
    *
    * The layout is filled in this order
    * - preview background
    * - preview
    * - panel (includes: a filled background, a <b>title</b>)
    *
    * @param  panel    The panel that will be used as container
    * @param  titleStr The string that will be used as a label and title
    * @return The complete created layout
    */
  def create(manager: BookManager, deviceManager: DeviceManager, images: ImageManager)(panel: Panel, titleStr: String): BookMediaWidgetLayout = {
    // Scaled once so the preview background and the overlay get the same width.
    val ts = UI.scale(manager.thumbnailSize)
    val previewBg = createPreviewBg(ts)
    val preview = createPreview
    val overlayBg = createBackgroundOverlay(ts)
    val title = createTitle(titleStr)

    // The title is a child of the overlay, so it is positioned by the overlay's own GridLayout and
    // not by the outer panel.
    overlayBg.add(title)

    // Add order follows the list above: background, then preview, then overlay last so it lies
    // over the preview. Reordering these calls changes which widget covers which.
    panel.setLayout(new GridLayout)
    panel.add(previewBg)
    panel.add(preview)
    panel.add(overlayBg)
    new BookMediaWidgetLayout(previewBg, preview, overlayBg, title)
  }

  /** @return pre-formatted label that should be shown at the bottom of the widget in a smaller font
    */
  def createSubTitle: Label = {
    val subTitle = new Label
    subTitle.setStyle(UiStyle.StyleLabelSmall)
    subTitle.getConstraint.setAnchor(Anchor.Left)
    subTitle
  }

  /** Registers a tooltip for the given widget.
    *
    * @param widget The widget that should get a tooltip
    * @param text   The text that will be displayed
    */
  def registerTooltip(widget: Widget, text: Any): Unit = {
    val tooltip = new Label(text)
    tooltip.setStyle(UiStyle.StyleLabelBordered)
    widget.setTooltip(tooltip)
  }

  /** @param size The width of the preview background
    * @return A Widget that acts as background for the preview image
    */
  private def createPreviewBg(size: Int) = {
    val icon = new Widget
    icon.setStyle(UiStyle.StylePreviewBg)
    icon.setSize(size, -1)
    // Full weight and fill height let the background stretch vertically to the cell, while the
    // width stays at the thumbnail size.
    icon.getConstraint.setWeight(1f,1f).setFillHeight(true).setAnchor(Anchor.Center)
    icon
  }

  /** @return A Widget in which a preview image can be drawn
    */
  private def createPreview = {
    val preview = new PreviewWidget
    preview.setInsets(0, 0, 0, 0)
    // Starts hidden; nothing in this layout makes it visible.
    preview.setVisible(false)
    preview.getConstraint.setWeight(1f, 1f).setAnchor(Anchor.Center)
    preview
  }

  /** @param size The width of the background overlay
    * @return A filled background that lies over the preview image
    */
  private def createBackgroundOverlay(size: Int) = {
    val overlayBg = new Panel
    overlayBg.setStyle(UiStyle.StyleOverlayThumbnail)
    overlayBg.setSize(size, -1)
    overlayBg.setLayout(new GridLayout)
    // Bottom-center anchoring keeps the title strip at the lower edge of the thumbnail.
    overlayBg.getConstraint.setAnchor(Anchor.BotCenter)
    overlayBg
  }

  /** Creates a label with line formatting and default style.
    *
    * @param titleObject The text that should be displayed as title
    * @return A label that can be used as title
    */
  private def createTitle(titleObject: String) = {
    // Long titles are broken into lines of at most MaxLineLength characters before the label is
    // built.
    val title = new Label(UiStyle.splitByLength(titleObject, maxLength = MaxLineLength))
    title.setStyle(UiStyle.StyleLabel)
    title.getConstraint.setAnchor(Anchor.Left)
    title
  }
}
