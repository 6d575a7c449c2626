package com.torvonor.viewer.browser

import com.torvonor.manager.{BookFile, BookManager}
import com.torvonor.manager.device.DeviceManager
import com.torvonor.viewer.browser.BookMediaWidget.State
import com.torvonor.viewer.ui.{ImageManager, ProgressState}
import com.torvonor.manager.BookMedia
import com.ixledex.ui.widget.List.ElementState
import com.ixledex.ui.widget.{IElementWidget, List}

/**
 * Creates and updates the widgets of a list of book medias.
 *
 * @param manager The book manager.
 * @param deviceManager The manager of the connected device.
 * @param images The manager of images.
 * @param readingOnly Whether the widgets are only used for reading.
 * @tparam Media The media type managed by this list element.
 */
private class BookMediaListElement[Media <: BookMedia](val manager: BookManager,
                                                         val deviceManager: DeviceManager,
                                                         val images: ImageManager,
                                                         val readingOnly: Boolean)
  extends IElementWidget[List[Media],Media] {

  /**
   * The corresponding widget type.
   */
  private type MediaWidget = BookMediaWidget[Media]

  override def createWidgetFromElement(list: List[Media], index: Int, media: Media): BookMediaWidget[Media] = {
    // The index is captured here, so events from this widget always reach list.actionOn with the
    // index it was created at.
    new BookMediaWidget(manager, deviceManager, images, media, readingOnly, {
      (ui, event) => list.actionOn(ui, event, index)
    })
  }

  override def getElementFromWidget(list: List[Media], index: Int): Media = {
    // This cast holds only while every widget in the list comes from createWidgetFromElement.
    list.getWidget(index).asInstanceOf[MediaWidget].media
  }

  override def updateElementWidgetState(list: List[Media], index: Int, state: ElementState): Unit = {
    list.getWidget(index).asInstanceOf[MediaWidget].updateState(state)
  }

  /**
   * For all list elements, update its status (downloaded/...).
   */
  @inline def updateMediaStatuses(list: List[Media]): Unit = {
    updateMediaWidgetStatuses(forAll(list))
  }

  /**
   * For one list element, update its status (downloaded/...).
   */
  @inline def updateMediaStatus(list: List[Media], media: Media): Unit = {
    updateMediaWidgetStatuses(forOne(list, media))
  }

  /**
   * For all children, update its status (downloaded/...).
   */
  private def updateMediaWidgetStatuses(widgets: Seq[MediaWidget]): Unit = {
    widgets.foreach(_.updateMediaStatus)
  }

  /**
   * For all list elements, update if it's exists on reader.
   */
  @inline def updateDeviceStatuses(list: List[Media]): Unit = {
    updateDeviceWidgetStatuses(forAll(list))
  }

  /**
   * For one list element, update if it's exists on reader.
   */
  @inline def updateDeviceStatus(list: List[Media], media: Media): Unit = {
    updateDeviceWidgetStatuses(forOne(list, media))
  }

  /**
   * For all children, update if it's exists on reader.
   */
  private def updateDeviceWidgetStatuses(widgets: Seq[MediaWidget]): Unit = {
    // Only BookFile media are queried on the device.
    val widgetFiles = widgets.filter(w => w.media.isInstanceOf[BookFile])

    // With no files or no connected device, every widget, files included, is marked off-device.
    // Otherwise only file widgets are updated and the others keep their current status.
    if (widgetFiles.isEmpty || !deviceManager.isConnected) {
      widgets.foreach(_.updateDeviceStatus(isOnDevice = false))
    }
    else {
      // toMap keeps the last pair per key, so if the same media appears twice, only its last
      // widget receives the device status.
      val mediaToWidget = widgetFiles.map(w => w.media -> w).toMap

      deviceManager.isOnDevice(manager, mediaToWidget.keys) { (media, onDevice) =>
        mediaToWidget.getOrElse(media, null).updateDeviceStatus(onDevice)
      }
    }
  }

  /**
   * Update the transfer state of the media `media` to the device.
   */
  def onDeviceTransfert(list: List[Media], media: Media, state: ProgressState): Unit = {
    // forOne matches by reference (eq), so an equal but distinct media instance updates no widget.
    forOne(list, media).foreach(_.onDeviceTransfert(state))
  }

  /**
   * For all elements, filter them with the predicate `predicate`.
   */
  def filter(list: List[Media], predicate: State => Boolean): Unit = {
    forAll(list).foreach(_.filter(predicate))
  }

  /**
   * Return true if exists an element matching with the predicate `predicate`.
   */
  def exists(list: List[Media], predicate: Media => Boolean): Boolean = {
    (0 until list.getNumElements).map(getElementFromWidget(list, _)).exists(predicate)
  }

  /**
   * Return all widgets.
   */
  private def forAll(list: List[Media]): IndexedSeq[MediaWidget] = {
    (0 until list.getNumElements).map(list.getWidget(_).asInstanceOf[MediaWidget])
  }

  /**
   * Return the widget corresponding to the `media`.
   *
   * Warning: normally, it's always only one.
   */
  private def forOne(list: List[Media], media: Media): IndexedSeq[MediaWidget] = {
    (0 until list.getNumElements)
      .filter(getElementFromWidget(list, _) eq media)
      .map(list.getWidget(_).asInstanceOf[MediaWidget])
  }

}
