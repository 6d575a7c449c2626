/*
 * Checks the reader side against real files built in a temporary folder: command-line parsing and
 * the usage error, read states saved and read back through the manager's cache, the next unread
 * book, the browser's text filter, page order, and how archives are detected and read. Each test
 * gets its own instance, so `root` is a fresh folder that the `@After` method empties and removes.
 * `cbz` writes zip fixtures whose entries hold their own names as bytes, so reads can be checked
 * by content, and `pageNames` lists a container's pages through `BookReader`.
 */
package com.torvonor.reader

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.torvonor.manager._
import com.torvonor.util.compress.{Decompress, DecompressJava}
import com.torvonor.util.io.{DrivePath, FsPath, VfsPath}
import com.torvonor.viewer.{Arg, ArgValue, TorvoNor}
import com.torvonor.viewer.browser.AutoCompletion
import com.torvonor.viewer.browser.BookMediaWidget.State
import org.junit.Assert._
import org.apache.commons.compress.archivers.sevenz.{SevenZArchiveEntry, SevenZOutputFile}
import org.apache.commons.vfs2.VFS
import org.junit.{After, Assume, Test}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.io.Source
import scala.sys.process._

class ReaderJobsTest {
  // Runs in the constructor, before `root` or any other path is built in the test.
  FsPath.register(DrivePath)
  private val root = DrivePath.of(Files.createTempDirectory("reader-jobs").toFile)

  @After
  def deleteFolder(): Unit = { root.emptyDir(); root.delete() }

  /**
   * The archive is a zip whatever the extension, and each entry's content is its name in UTF-8
   * ("p1.png" holds the bytes of "p1.png"); parent folders are not created, so a name such as
   * "series/s1.cbz" needs its folder made first.
   */
  private def cbz(name: String, entries: String*): DrivePath = {
    val file = root.resolve(name)
    val zip = new ZipOutputStream(new FileOutputStream(file.toFile))
    entries.foreach { e => zip.putNextEntry(new ZipEntry(e)); zip.write(e.getBytes("UTF-8")) }
    zip.close()
    file
  }

  private def pageNames(p: FsPath) = {
    val reader = new BookReader(BookContainer.of(p).get)
    reader.loadPages
    // The reader is closed even when listing the pages throws; `loadPages` must run before `pages`
    // is read.
    try reader.pages.map(_.name) finally reader.close()
  }

  @Test
  def commandLineTakesItsArgumentsAndRejectsOthersWithTheUsage(): Unit = {
    // Only the first '=' splits key from value, so the value keeps its own '='.
    assertEquals(Some(("book", "a=b.cbz")), ArgValue.unapply("-book=a=b.cbz"))
    // an empty value or a missing dash is no -key=value
    assertEquals(None, ArgValue.unapply("-book="))
    assertEquals(None, ArgValue.unapply("book=a"))
    assertEquals(Some("nextUnread"), Arg.unapply("-nextUnread"))
    assertEquals(BookLoader.LowMemoryProfile, BookLoader.of("LowMemory" + "Profile"))
    // An unknown profile name must throw `NoSuchElementException`.
    try { BookLoader.of("fastProfile"); fail() } catch { case _: NoSuchElementException => }
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val out = new StringBuilder
    // Starts a separate JVM on the same classpath; the object's class name ends in "$", and
    // stripping it gives the class that holds `main`.
    val run = Seq(java, "-cp", System.getProperty("java.class.path"), TorvoNor.getClass.getName.stripSuffix("$"), "-bad")
    // This `ProcessLogger` gets both stdout and stderr lines, so the usage text is caught
    // whichever stream carries it.
    val code = run ! ProcessLogger(l => out.append(l).append('\n'))
    assertEquals(1, code)
    assertTrue(out.toString, out.toString.contains("The argument -bad is not recognized\nUsage:\n TorvoNor [-bookDir="))
  }

  @Test
  def readStateIsOrderedAndResumesFromTheCache(): Unit = {
    // Start sorts first, then positions by page number, then end.
    assertEquals(Seq(ReadAtStart, ReadAt(2), ReadAt(10), ReadAtEnd), Seq[ReadState](ReadAtEnd, ReadAt(10), ReadAtStart, ReadAt(2)).sorted)
    cbz("a.cbz", "p1.png")
    val book = new BookFile(BookContainer.of(root.resolve("a.cbz")).get)
    // A `def`, so each call asks a new manager and the state must come from the cache on disk, not
    // from the manager that set it.
    def stateInNewManager = Await.result(new BookManager(root, 96).getReadState(book), 10.seconds)
    new BookManager(root, 96).setReadState(book, ReadAt(3))
    assertEquals(ReadAt(3), stateInNewManager)
    // The cache file holds the page number as plain text, here "3".
    assertEquals("3", Source.fromFile(root.resolve(".manager-cache/a.reading").toFile).mkString.trim)
    new BookManager(root, 96).setReadState(book, ReadAtEnd)
    assertEquals(ReadAtEnd, stateInNewManager)
    // marking unread clears both marks
    new BookManager(root, 96).setReadState(book, ReadAtStart)
    assertEquals(ReadAtStart, stateInNewManager)
  }

  @Test
  def bookFinishedInAFolderNotYetBrowsedStaysReadAndLeadsToTheNextUnread(): Unit = {
    root.resolve("series").mkDirs()
    val series = Seq("s1", "s2", "s3").map(n => new BookFile(BookContainer.of(cbz(s"series/$n.cbz", "p1.png")).get))
    // The state is set by one manager and read by another that has never listed the "series"
    // folder.
    new BookManager(root, 96).setReadState(series.head, ReadAtEnd)
    val manager = new BookManager(root, 96)
    assertEquals(ReadAtEnd, Await.result(manager.getReadState(series.head), 10.seconds))
    // After the finished s1, the next unread book is s2.
    assertEquals(Some(series(1)), Await.result(series.head.findNextUnread(manager), 10.seconds))
  }

  @Test
  def filterOptionsAndNamesSelectBooks(): Unit = {
    val read = State("Élan Vital", isReadComplete = true, isReadNotStarted = false, onDevice = Some(true))
    val reading = State("Tome 2", isReadComplete = false, isReadNotStarted = false, onDevice = Some(false))
    val unread = State("tome 3", isReadComplete = false, isReadNotStarted = true, onDevice = None)
    def kept(input: String) = Seq(read, reading, unread).filter(AutoCompletion.getBookMediaStateFilterForInput(input)).map(_.name)
    assertEquals(Seq("Élan Vital"), kept("#read"))
    assertEquals(Seq("tome 3"), kept("#unread"))
    assertEquals(Seq("Tome 2"), kept("#reading"))
    // "#ondevice" keeps only `Some(true)`; "#!ondevice" keeps only `Some(false)`, so a book with
    // `None` passes neither.
    assertEquals(Seq("Élan Vital"), kept("#ondevice"))
    assertEquals(Seq("Tome 2"), kept("#!ondevice"))
    // A lone "#" filters nothing.
    assertEquals(Seq("Élan Vital", "Tome 2", "tome 3"), kept("#"))
    // names match without accents or case, and a space stands for anything between words
    assertEquals(Seq("Élan Vital"), kept("elan vit"))
    assertEquals(Seq("Tome 2", "tome 3"), kept("TOME"))
    // typed brackets match literally, open or closed, in the filter and in the auto-completion
    val vols = Seq("Vol (1)", "Vol 1").map(State(_, isReadComplete = false, isReadNotStarted = true, onDevice = None))
    assertEquals(Seq("Vol (1)"), vols.filter(AutoCompletion.getBookMediaStateFilterForInput("vol (1)")).map(_.name))
    // An unclosed bracket matches no name and must not throw.
    assertEquals(Seq(), vols.filter(AutoCompletion.getBookMediaStateFilterForInput("vol [")))
    // The result is unused; the call only has to accept an unclosed parenthesis without throwing.
    AutoCompletion.getAutoCompletionFilterForInput("alpha (")
  }

  @Test
  def pagesAreTheImagesInNameOrder(): Unit = {
    // Only the png, jpg and jpeg entries count, whatever the extension's case; the gif and the
    // text file are dropped, and a page inside a subfolder keeps its path.
    assertEquals(Seq("P01.png", "p02.JPG", "sub/p03.jpeg"), pageNames(cbz("b.cbz", "sub/p03.jpeg", "p02.JPG", "notes.txt", "P01.png", "p04.gif")))
    val dir = root.resolve("folder")
    Seq("b.png", "A.jpg", "c.txt").foreach(n => { dir.mkDirs(); dir.resolve(n).write("x") })
    assertEquals(Seq("A.jpg", "b.png"), pageNames(dir))
  }

  @Test
  def archiveTypeComesFromTheFirstByteAndSupportFromTheExtension(): Unit = {
    val zipAs7z = cbz("z.cb7", "p1.png")
    // A zip named ".cb7" still opens as a zip, since its content decides the format.
    assertEquals(Some("p1.png"), Decompress.decompress(zipAs7z).extract("p1.png").map(new String(_, "UTF-8")))
    val pdf = root.resolve("x.cbr")
    pdf.write("%PDF")
    // Content matching no archive type ends in a `MatchError`.
    try { Decompress.decompress(pdf); fail() } catch { case _: MatchError => }
    root.resolve("x.pdf").write("PK")
    // Zip-like content is still refused when the extension is not a supported one.
    assertEquals(None, BookContainer.of(root.resolve("x.pdf")))
  }

  @Test
  def sevenZipOfTheSameNameInTwoFoldersReadsItsOwnEntries(): Unit = {
    // A path that is not a drive file goes through the file cache, one copy per path
    def book(folder: String) = {
      val file = root.resolve(folder).resolve("x.cb7")
      file.parent.mkDirs()
      val out = new SevenZOutputFile(file.toFile)
      val entry = new SevenZArchiveEntry
      entry.setName("p.png")
      out.putArchiveEntry(entry)
      out.write(folder.getBytes("UTF-8"))
      out.closeArchiveEntry()
      out.close()
      // Each archive holds one entry "p.png" whose content is its folder's name, so a read from
      // the wrong copy shows up.
      VfsPath.of(VFS.getManager.resolveFile(file.toFile.toURI.toString))
    }
    val (a, b) = (book("a"), book("b"))
    def page(p: FsPath) = {
      // Forces the `DecompressJava` reader.
      val archive = Decompress.decompress(p, DecompressJava)
      try new String(archive.extract("p.png").get, "UTF-8") finally archive.close()
    }
    assertEquals("a", page(a))
    assertEquals("b", page(b))
    // Reading "a" again after "b" checks that the second copy did not replace the first.
    assertEquals("a", page(a))
  }

  @Test
  def damagedArchiveFails(): Unit = {
    val whole = Files.readAllBytes(cbz("d.cbz", "p1.png", "p2.png").toFile.toPath)
    // Overwrites the archive with its first half, cutting off part of the data.
    root.resolve("d.cbz").write(whole.take(whole.length / 2))
    try { Decompress.decompress(root.resolve("d.cbz")).extract("p2.png"); fail() } catch { case _: java.io.IOException => }
  }

  @Test
  def solidSevenZipEntriesReadInAnyOrder(): Unit = {
    // Looks for an executable `7z` in each PATH folder; without one the test is skipped rather
    // than failed.
    val sevenZip = sys.env("PATH").split(':').map(new File(_, "7z")).find(_.canExecute)
    Assume.assumeTrue(sevenZip.isDefined)
    val names = (1 to 4).map(i => s"p$i.png")
    // Each file holds its name repeated 1000 times, e.g. "p1.png" gives 6000 characters.
    names.foreach(n => root.resolve(n).write(n * 1000))
    // Builds a solid 7z ("-ms=on") inside `root`, discarding the tool's output and requiring exit
    // code 0.
    assertEquals(0, Process(Seq(sevenZip.get.getPath, "a", "-t7z", "-ms=on", "s.cb7") ++ names, root.toFile).!(ProcessLogger(_ => ())))
    val archive = Decompress.decompress(root.resolve("s.cb7"))
    // Entries are read out of order, and p2 twice, so a reader of solid blocks cannot rely on
    // going forward once.
    for (n <- Seq("p3.png", "p1.png", "p4.png", "p2.png", "p2.png"))
      assertTrue(n, new String(archive.extract(n).get, "UTF-8") == n * 1000)
    archive.close()
  }
}
