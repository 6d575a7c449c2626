package com.torvonor.viewer.browser

import com.ixledex.math.Point
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{Menu, MenuPopup}
import com.torvonor.manager._
import com.torvonor.util.async.Threading
import com.torvonor.viewer.Text
import com.torvonor.viewer.ui.UIAsync

import scala.concurrent.ExecutionContext

object BookMediaPopup {

  def getBookMediaPopup(ui: UI): Option[BookMedia] = {
    MenuPopup.getCurrentMenuPopup(ui) match {
      case popup: BookFilePopup   => Some(popup.media)
      case popup: BookFolderPopup => Some(popup.media)
      case _                      => None
    }
  }

  def register(widget: BookMediaWidget[_], media: BookMedia, screen: BrowserScreen): Unit = media match {
    case folder: BookFolder => widget.setMenuPopup(new BookFolderPopup(folder, screen))
    case file: BookFile     => widget.setMenuPopup(new BookFilePopup(file, widget, screen))
  }

  final private class BookFolderPopup(val media: BookFolder, screen: BrowserScreen) extends MenuPopup {
    private val browse = new Menu(Text.BrowseFolder.get(media.name))
    browse.addActionListener(_ => screen.action.browseMedia(media))

    private def addStateDependent: Unit = {
      import screen.action
      import screen.deviceManager

      action.findUnread(media)(unread => {
        val openUnread = new Menu(Text.OpenUnread.get(media.name))
        openUnread.addActionListener(_ => action.openMedia(unread))
        add(openUnread)
      })

      if (deviceManager.isConnected) {
        implicit val ec: ExecutionContext = Threading.global

        val removeFromDevice = new Menu(Text.RemoveFromDevice)
        removeFromDevice.addActionListener { _ =>
          media.subMediaFiles.foreach(_.foreach(action.removeFromDevice))
          hidePopup()
        }
        add(removeFromDevice)

        val copyOnDevice = new Menu(Text.CopyOnDevice)
        copyOnDevice.addActionListener { _ =>
          media.subMediaFiles.foreach(_.foreach(action.copyOnDevice))
          hidePopup()
        }
        add(copyOnDevice)
      }
    }

    override def showPopup(ui: UI, point: Point): Boolean = {
      this.removeAll()
      this.add(browse)
      addStateDependent
      super.showPopup(ui, point)
    }
  }

  final private class BookFilePopup(val media: BookFile, widget: BookMediaWidget[_], screen: BrowserScreen)
    extends MenuPopup {
    private val read = new Menu(Text.ReadBook)
    read.addActionListener(_ => screen.action.openMedia(media))

    private def addStateDependent: Unit = {
      import screen.action
      implicit val ec: ExecutionContext = UIAsync.UiLoader

      // Menu entries are built once the next unread book is known
      action.findNextUnread(media).onSuccess {
        case found =>
          found.withFilter(_ != media).foreach { unread =>
            val readNextUnread = new Menu(Text.ReadNextUnread.get(unread.name))
            readNextUnread.addActionListener(_ => action.openMedia(unread))
            add(readNextUnread)
          }

          if (widget.state.isReadComplete) {
            val markAsUnread = new Menu(Text.MarkAsUnRead)
            markAsUnread.addActionListener(_ => action.markAsUnread(media))
            add(markAsUnread)
          }
          else {
            val markAsRead = new Menu(Text.MarkAsRead)
            markAsRead.addActionListener { _ =>
              action.markAsRead(media)
              hidePopup()
            }
            add(markAsRead)
          }

          widget.state.onDevice.foreach { onDevice =>
            implicit val ec = Threading.global

            addSeparator()

            if (onDevice) {
              val removeFromDevice = new Menu(Text.RemoveFromDevice)
              removeFromDevice.addActionListener { _ =>
                action.removeFromDevice(media)
                hidePopup()
              }
              add(removeFromDevice)
            }

            val removeReadFromDevice = new Menu(Text.RemoveReadFromDevice)
            removeReadFromDevice.addActionListener { _ =>
              media.parent.subMediaFiles.foreach(_.foreach(file =>
                screen.manager.getReadState(file).withFilter(_ == ReadAtEnd)
                  .foreach(_ => action.removeFromDevice(file))))
              hidePopup()
            }
            add(removeReadFromDevice)

            val removeUntilFromDevice = new Menu(Text.RemoveUntilFromDevice)
            removeUntilFromDevice.addActionListener { _ =>
              media.findUntil.foreach(_.foreach(action.removeFromDevice))
              hidePopup()
            }
            add(removeUntilFromDevice)

            if (!onDevice) {
              val copyOnDevice = new Menu(Text.CopyOnDevice)
              copyOnDevice.addActionListener { _ =>
                action.copyOnDevice(media)
                hidePopup()
              }
              add(copyOnDevice)
            }

            val copyUnreadOnDevice = new Menu(Text.CopyUnreadOnDevice)
            copyUnreadOnDevice.addActionListener { _ =>
              media.parent.subMediaFiles.foreach(_.foreach(file =>
                screen.manager.getReadState(file).withFilter(_ != ReadAtEnd)
                  .foreach(_ => action.copyOnDevice(file))))
              hidePopup()
            }
            add(copyUnreadOnDevice)

            val copyFromOnDevice = new Menu(Text.CopyFromOnDevice)
            copyFromOnDevice.addActionListener { _ =>
              media.findFrom.foreach(_.foreach(action.copyOnDevice))
              hidePopup()
            }
            add(copyFromOnDevice)
          }
      }
    }

    override def showPopup(ui: UI, point: Point): Boolean = {
      this.removeAll()
      this.add(read)
      addStateDependent
      super.showPopup(ui, point)
    }
  }

}
