/*
 * Reads command-line arguments of the form -name=value or -flag, and fills in the library
 * directory, the startup book, the loader profile and the next-unread flag, stopping through fail
 * on anything unknown or invalid. If no library directory is given, the current working directory
 * is used. It then extracts the library and configures an OpenGL 3.0 window with 4 samples and
 * GLSL 130. Next it creates the application and attaches the profile, title and icon to the
 * TorvoNorView scene. Finally it opens the chosen book or browses the media folder before entering
 * the application loop.
 */
package com.torvonor.viewer

import java.awt.Toolkit

import com.torvonor.manager._
import com.torvonor.util.io.{DrivePath, FsPath, MtpPath, VfsPath}
import com.ixledex.app.{ApplicationSettings, GLFrame, IApplication}
import com.ixledex.io.log.Log
import com.ixledex.math.Size
import com.ixledex.opengl.{DisplayCapabilities, GLApiName}
import com.ixledex.IxleDex
import com.torvonor.reader.{BookContainer, BookLoader}
import com.torvonor.util.ErrorUtil
import com.torvonor.util.async.Threading

object CommandLine {
  // A command-line arg to provide the directory containing books
  private val LibraryArg = "bookDir"

  // A command-line arg to provide the book to open at startup
  private val BookArg = "book"

  // command line arg value to provide the book.profile object
  private val ProfileArg = "profile"

  // Flag to decide to open at startup the next unread book
  private val NextUnreadArg = "nextUnread"

  // Default size of the TorvoNor window
  private val DefaultSize = new Size(1024, 1000)

  def analyseAndRun(args: Array[String]) {
    // This runs before the argument loop, because the loop resolves paths through FsPath.
    registerAllPathProvider

    var book: Option[BookFile] = None
    var moveToNextUnread = false
    var profile: BookLoader.Profile = BookLoader.DefaultProfile

    // Arguments are handled in order, so a repeated argument overwrites the earlier value.
    // ArgValue is tried before Arg, so "-nextUnread=1" matches no case and ends in fail.
    args.foreach {
      case ArgValue(LibraryArg, bookDirStr) =>
        TorvoNorView.BookDir = DrivePath.of(bookDirStr)
        if (!TorvoNorView.BookDir.exists)
          fail(s"The argument $LibraryArg must be an existing directory")
      case ArgValue(BookArg, bookStr) =>
        // Load the file
        val p = FsPath.of(bookStr)
        if (!p.exists)
          fail(s"The argument $BookArg must be an existing file or directory, found: $p")
        book = BookContainer.of(p).map(new BookFile(_))
        if (book.isEmpty)
          fail(s"The argument $BookArg must be a supported book file or directory, found: $p")
      case Arg(NextUnreadArg) =>
        moveToNextUnread = true
      case ArgValue(ProfileArg,profileStr) =>
        // The suffix is appended, so "-profile=fast" looks up "fastProfile".
        profile = BookLoader.of(profileStr + "Profile")
      case other =>
        fail(s"The argument $other is not recognized")
    }

    // BookDir is still null only if no -bookDir argument was given.
    if (TorvoNorView.BookDir == null) {
      // In case we did not find a fixed library directory, we use
      // our working directory as library dir
      val curDir = java.nio.file.Paths.get(".").toAbsolutePath.toRealPath()
      TorvoNorView.BookDir = DrivePath.of(curDir.toFile.getAbsolutePath)
    }

    new LibraryExtractor().extract

    val capabilities = new DisplayCapabilities()
    capabilities.setGLApiVersion(30)
    capabilities.setNumSamples(4)
    capabilities.setCreateLoaderContext(true)

    IxleDex.get.setGlslVersion(130)

    val settings = new ApplicationSettings(GLApiName.LWJGL, capabilities, null)
    settings.setScene(classOf[TorvoNorView])
    settings.setSceneSize(DefaultSize)
    // Closing the window fetches the scene and calls its exit.
    settings.setClosingFunction((app1: IApplication) => {
      val torvoNor = app1.getSceneTarget.getScene.asInstanceOf[TorvoNorView]
      torvoNor.exit
    })

    val app = settings.createApp()
    if (app == null)
      fail("Cannot start application, please check log")

    val torvoNor = app.getSceneTarget.getScene.asInstanceOf[TorvoNorView]
    torvoNor.bookLoaderProfile = profile
    app.setTitle(torvoNor.torvoNorTitleDefault)
    if (app.isInstanceOf[GLFrame]) {
      ErrorUtil.errorCatch {
        val iconUrl = classOf[LibraryExtractor].getResource("/com/torvonor/viewer/ui/icon.png")
        val image = Toolkit.getDefaultToolkit.getImage(iconUrl)
        app.asInstanceOf[GLFrame].setIconImage(image)
      }
    }

    book match {
      // The next-unread flag has an effect only when a book is given. The lookup finishes
      // asynchronously on Threading.global, and if it finds nothing the given book is opened
      // instead.
      case Some(book) if moveToNextUnread =>
        book.findNextUnread(torvoNor.manager).onSuccess {
          case x => torvoNor.screenManager.openBook(x.getOrElse(book))
        }(Threading.global)
      case Some(book) =>
        torvoNor.screenManager.openBook(book)
      case None =>
        torvoNor.screenManager.browseFolder(torvoNor.manager.medias)
    }

    // This runs only after the startup screen has been chosen.
    app.run()
  }

  private def registerAllPathProvider: Unit = {
    FsPath.register(DrivePath)
    FsPath.register(VfsPath)
    FsPath.register(MtpPath)
  }

  /**
   * Logs the reason and a usage line, then hands over to Fatal.fatal.
   */
  private def fail(reason: String) {
    val name = TorvoNor.getClass.getSimpleName.stripSuffix("$")
    Log.println(reason)
    Log.println("Usage:")
    Log.println(s" $name [-$LibraryArg=<dir_containing_books>] [-$BookArg=<file_or_dir>]")
    Fatal.fatal()
  }
}

object ArgValue {
  /**
   * Requires a leading "-" and an "=" that is neither the first nor the last character. For
   * example, "-book=a.cbz" gives ("book", "a.cbz"), while "-book=" gives None.
   */
  def unapply(str: String): Option[(String, String)] = {
    val isArg = str.startsWith("-")
    val index = str.indexOf("=")
    if (isArg && index > 0 && index < str.length - 1) {
      val index = str.indexOf('=')
      Some((str.substring(1, index), str.substring(index + 1)))
    } else
      None
  }
}

object Arg {
  /**
   * Matches any string starting with "-", including "-x=y", which becomes "x=y".
   */
  def unapply(str: String): Option[String] = {
    val isArg = str.startsWith("-")
    if (isArg)
      Some(str.substring(1))
    else
      None
  }
}
