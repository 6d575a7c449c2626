/*
 * Tests copying books to devices and removing them, following a device's status, syncing read
 * states back from a device, and repacking edited books. The devices are real folders: a plain
 * folder, or an MTP device held in subfolders of mtpDevices. The companion object runs once,
 * before any test body: it registers the path kinds, sets jmtp.devices and links sevenZip to the
 * first executable 7z on PATH. Each test builds a library under lib, records callback events in a
 * concurrent queue and polls with waitFor, because the device manager works on its own threads.
 */
package com.torvonor.manager

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.{ZipEntry, ZipFile, ZipOutputStream}

import com.torvonor.manager.device.{DeviceManager, DeviceStatus, TransfertCallback}
import com.torvonor.manager.edit.{BookEditorCallback, BookEditorManager}
import com.torvonor.reader.{BookContainer, BookReader}
import com.torvonor.util.async.Threading
import com.torvonor.util.compress.Compress
import com.torvonor.util.config.Configuration
import com.torvonor.util.io.{DrivePath, FsPath, MtpPath}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

object DevicesTest {
  FsPath.register(DrivePath)
  FsPath.register(MtpPath)
  private val tmp = Files.createTempDirectory("devices").toFile
  /** The MTP stand-in lists the folders under this one as devices. */
  val mtpDevices = new File(tmp, "mtp")
  // Set while the object initialises; the class reads mtpDevices in its constructor, so this runs
  // before any test body.
  System.setProperty("jmtp.devices", mtpDevices.getPath)
  /** Config.SEVEN_ZIP_A_EXE is read once, so it names a link to 7z that a test can take away. */
  val sevenZip = new File(tmp, "7z")
  /**
   * PATH is split on ':'. .get throws when no PATH entry holds an executable 7z, which fails
   * setup. createSymbolicLink throws if the link already exists, so relinking happens only after
   * sevenZip is deleted.
   */
  def link7z(): Unit = Files.createSymbolicLink(sevenZip.toPath, sys.env("PATH").split(':').map(new File(_, "7z")).find(_.canExecute).get.toPath)
  link7z()
  System.setProperty("sevenZip.exe", sevenZip.getPath)
}

class DevicesTest {
  import DevicesTest._
  private val mtp = mtpDevices // the object sets up the paths and tools first
  private val root = DrivePath.of(Files.createTempDirectory("devices-lib").toFile)
  private val lib = root.resolve("lib")
  /**
   * Callbacks add to the queue from manager threads while the test thread polls it, so the queue
   * is concurrent.
   */
  private val events = new ConcurrentLinkedQueue[String]()

  @After
  def deleteFolder(): Unit = { root.emptyDir(); root.delete() }

  /**
   * Checks cond every 20 ms for up to 20 seconds; on timeout the failure message lists the events
   * seen so far.
   */
  private def waitFor(what: String)(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + 20000
    while (!cond) { assertTrue(s"timeout: $what $events", System.currentTimeMillis < end); Thread.sleep(20) }
  }

  private def cbz(file: DrivePath, pages: String*): Unit = {
    file.parent.mkDirs()
    val zip = new ZipOutputStream(new FileOutputStream(file.toFile))
    // Each entry holds its own name as bytes, so every page has different content.
    try for (page <- pages) { zip.putNextEntry(new ZipEntry(page)); zip.write(page.getBytes) } finally zip.close()
  }

  /**
   * Names are sorted, so the checks do not depend on the order in which the packer wrote the
   * entries.
   */
  private def entries(file: DrivePath) = {
    val zip = new ZipFile(file.toFile)
    try zip.entries.asScala.map(_.getName).toList.sorted finally zip.close()
  }

  private def book(path: String) = new BookFile(BookContainer.of(lib.resolve(path)).get)

  private def callback(name: String) = new TransfertCallback {
    override def start: Unit = events.add(s"$name start")
    // Only the first line of the error is kept. String.valueOf turns a null error into "null"
    // instead of throwing.
    override def onError(error: String): Unit = events.add(s"$name error ${String.valueOf(error).takeWhile(_ != '\n')}")
    override def done(success: Boolean): Unit = events.add(s"$name done $success")
  }

  /** A library S/ of a zip, a folder and a 7z book, the first read until page 2, the second read; one book at the top. */
  private def library(): BookManager = {
    cbz(lib.resolve("Solo.cbz"), "p1.jpg")
    cbz(lib.resolve("S/S v1.cbz"), "p1.jpg", "p2.jpg")
    lib.resolve("S/S v2").mkDirs()
    Seq("p1.png", "p2.png").foreach(n => lib.resolve(s"S/S v2/$n").write(n))
    // Packs the S v2 folder into S v3.cb7, taking only png files; the trailing () runs the packing
    // and yields its success.
    assertTrue(Compress.compress7z(lib.resolve("S/S v2").toFile, lib.resolve("S/S v3.cb7").toFile, false, Array("png"))())
    val manager = new BookManager(lib, 96)
    // Page 2 reaches the device as a .reading file that holds "2".
    manager.setReadState(book("S/S v1.cbz"), ReadAt(2))
    manager.setReadState(book("S/S v2"), ReadAtEnd)
    manager
  }

  private def connect(name: String, path: String): DeviceManager = {
    val devices = new DeviceManager(new Configuration)
    devices.register(name, path)
    // Registration connects in the background; this waits until the status reads Connected.
    waitFor("connected")(devices.status == DeviceStatus.Connected)
    devices
  }

  private def copyAndRemove(devices: DeviceManager, device: File): Unit = {
    val manager = library()
    val books = List("S/S v1.cbz", "S/S v2", "S/S v3.cb7", "Solo.cbz")
    // All four copies are queued at once. Each gives a start and a done event, so eight events
    // mean every copy has finished.
    for (b <- books) devices.copyToDevice(manager, book(b), callback(b))
    waitFor("copies")(events.size == 8)
    // the queue runs one job at a time, in order; folders and non-zip archives arrive as .cbz
    assertEquals(books.flatMap(b => List(s"$b start", s"$b done true")), events.asScala.toList)
    assertEquals(List("S v1.cbz", "S v2.cbz", "S v3.cbz"), new File(device, "S").list.toList.sorted)
    assertTrue(new File(device, "Solo.cbz").exists)
    // The 7z book keeps its png pages when repacked as .cbz.
    assertEquals(List("p1.png", "p2.png"), entries(DrivePath.of(new File(device, "S/S v3.cbz"))))
    // read states go along: the device's .manager-cache holds the same files
    assertEquals("2", DrivePath.of(new File(device, ".manager-cache/S/S v1.reading")).readString)
    assertTrue(new File(device, ".manager-cache/S/S v2.read").exists)
    events.clear()
    // Four events are expected: the removal's start and done, then one isOnDevice answer for each
    // book. v1 answers false because it was removed first.
    devices.removeFromDevice(manager, book("S/S v1.cbz"), callback("rm"))
    devices.isOnDevice(manager, Seq(book("S/S v1.cbz"), book("S/S v2")))((b, on) => events.add(s"${b.name} $on"))
    waitFor("removal")(events.size == 4)
    assertEquals(List("rm start", "rm done true", "S v1 false", "S v2 true"), events.asScala.toList)
    // Removing the book also removes its read state from the device.
    assertFalse(new File(device, ".manager-cache/S/S v1.reading").exists)
    devices.shutdown
  }

  private def deviceDir() = { val device = root.resolve("device"); device.mkDirs(); device }

  @Test
  def folderDeviceTakesAndGivesBackBooks(): Unit = copyAndRemove(connect("Folder", deviceDir().path), deviceDir().toFile)

  @Test
  def mtpDeviceTakesAndGivesBackBooks(): Unit = {
    // as on a phone, books go in a storage under the device root
    val device = new File(mtp, "Phone/Card")
    device.mkdirs()
    try copyAndRemove(connect("Phone", "device:Phone/Card"), device)
    finally DrivePath.emptyDir(device.getParentFile)
  }

  @Test
  def statusFollowsTheDeviceAndCopiesFailWithoutIt(): Unit = {
    val device = deviceDir()
    val devices = new DeviceManager(new Configuration)
    val statuses = new ConcurrentLinkedQueue[DeviceStatus.Value]()
    devices.addStatusListener(s => statuses.add(s))
    devices.register("Folder", device.path)
    waitFor("connected")(devices.isConnected)
    // Deleting the folder makes the device disappear for the manager.
    device.delete()
    waitFor("disconnected")(devices.status == DeviceStatus.Disconnected)
    val manager = library()
    devices.copyToDevice(manager, book("S/S v1.cbz"), callback("v1"))
    // Even with no device, a copy reports start, an error and a failed done: three events.
    waitFor("copy")(events.size == 3)
    assertEquals(List("v1 start", "v1 error Device not connected", "v1 done false"), events.asScala.toList)
    device.mkDirs()
    waitFor("reconnected")(devices.status == DeviceStatus.Connected)
    devices.unregister
    devices.shutdown
    // Connecting and Connected follow register, Disconnected follows the deletion, Connected
    // returns once the folder is back, and NoDevice follows unregister.
    assertEquals(List(DeviceStatus.Connecting, DeviceStatus.Connected, DeviceStatus.Disconnected, DeviceStatus.Connected,
      DeviceStatus.NoDevice), statuses.asScala.toList)
  }

  @Test
  def synchronizeTakesFurtherReadStates(): Unit = {
    val device = root.resolve("device")
    // The device holds: v1 read, v2 at page 1, v3 at page 4, and T/Gone, which the library does
    // not have.
    for ((f, s) <- Map("S/S v1.read" -> "", "S/S v2.reading" -> "1", "S/S v3.reading" -> "4", "T/Gone.read" -> ""))
      assertTrue(device.resolve(".manager-cache/" + f).parent.mkDirs() && device.resolve(".manager-cache/" + f).write(s))
    val manager = library()
    val devices = connect("Folder", device.path)
    devices.synchronizeReadState(manager, updater => events.add(updater.progress.toString))
    // Waits for a progress report that prints as 1.0, the end of the run.
    waitFor("synchronized")(events.contains("1.0"))
    manager.clearCache
    // v1 moves on to read, v2 stays read, v3 starts at page 4; the book not in the library is left out
    assertEquals(List(ReadAtEnd, ReadAtEnd, ReadAt(4)),
      List("S/S v1.cbz", "S/S v2", "S/S v3.cb7").map(b => manager.getReadState(book(b)).getOrWait.get))
    devices.shutdown
  }

  @Test
  def editedBookIsRepackedAndKeepsTheFirstOriginal(): Unit = {
    val file = lib.resolve("Book.cbz")
    cbz(file, "a.jpg", "b.jpg", "c.jpg")
    val original = file.readBytes.toSeq
    val editCallback = new BookEditorCallback {
      override def onError(error: String): Unit = events.add(error)
      override def beforeReplace: Unit = events.add("replace")
    }
    // Loads the pages, then passes BookEditorManager the pages picked by index, in the given
    // order.
    def edit(book: DrivePath, order: Int*): Unit = {
      val reader = new BookReader(BookContainer.of(book).get)
      assertTrue(reader.loadPages)
      assertTrue(BookEditorManager.update(new BookFile(BookContainer.of(book).get), order.map(reader.pages), editCallback))
      reader.close()
    }
    // moved pages keep their old number in brackets
    edit(file, 2, 1)
    assertEquals(List("Book-001(3).jpg", "Book-002.jpg"), entries(file))
    // Index 1 is Book-002 (the old b, page 2), now first: Book-001(2).
    edit(file, 1)
    assertEquals(List("Book-001(2).jpg"), entries(file))
    assertEquals(original, lib.resolve("Book.cbz.old").readBytes.toSeq)
    // beforeReplace fired once for each edit.
    assertEquals(List("replace", "replace"), events.asScala.toList)
    // The second edit made no further backup: .old still holds the first original.
    assertEquals(List("Book.cbz", "Book.cbz.old"), lib.toFile.list.toList.filter(!_.startsWith(".")).sorted)
    // an image folder is packed in its place as G.cbz, kept whole as G.old, and found again by its name
    val folder = lib.resolve("G")
    assertTrue(folder.mkDirs() && Seq("a.png", "b.png", "c.png").forall(n => folder.resolve(n).write(n)))
    // Indices 2, 0 give c.png then a.png, which become G-001(3) and G-002(1).
    edit(folder, 2, 0)
    assertEquals(List("a.png", "b.png", "c.png"), lib.resolve("G.old").toFile.list.toList.sorted)
    // Makes the lib listing read the folder again, so it sees G.cbz in place of G.
    BookFolder.of(lib).refresh
    // Threading.now waits for the lookup; "G" now matches the archive by its name without
    // extension.
    assertEquals(lib.resolve("G.cbz"), Threading.now(BookFolder.of(lib).findFile("G")).get.toPathInManager)
    assertEquals(List("G-001(3).png", "G-002(1).png"), entries(lib.resolve("G.cbz")))

    // without the 7z tool, the book stays as it was and copies report the failure
    val edited = file.readBytes.toSeq
    // Only the link goes; Config keeps naming it, so running the tool fails.
    assertTrue(sevenZip.delete())
    try {
      // fail() throws an AssertionError, which is not a RuntimeException, so this catch does not
      // swallow it.
      try { edit(file, 0); fail() } catch { case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.contains("command")) }
      assertEquals(edited, file.readBytes.toSeq)
      val device = deviceDir()
      val devices = connect("Folder", device.path)
      // A folder book has to be packed before it can go to the device, and packing needs 7z.
      assertTrue(lib.resolve("F").mkDirs() && lib.resolve("F/p1.png").write("p"))
      devices.copyToDevice(new BookManager(lib, 96), book("F"), callback("F"))
      waitFor("copy")(events.asScala.exists(_.startsWith("F done")))
      assertEquals("F done false", events.asScala.last)
      assertTrue(events.asScala.exists(_.startsWith("F error")))
      // The failed copy leaves nothing on the device.
      assertEquals(List(), device.toFile.list.toList)
      devices.shutdown
    } finally link7z()
  }
}
