/*
 * Tests book ordering, path handling, folder listing and neighbour lookup, and reading a RAR
 * archive built in memory, all under a fresh temporary directory. JUnit makes one instance per
 * test, so each test gets its own root, and deleteFolder empties and removes it afterwards. Folder
 * queries return futures, and await blocks on each one for at most ten seconds. The rar helper
 * writes the archive byte by byte, so the decompressor and the junrar stream reader can be checked
 * without an archive tool.
 */
package com.torvonor.manager

import java.io.{ByteArrayOutputStream, File, FileInputStream, FileOutputStream}
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.file.Files
import java.util.zip.{CRC32, ZipEntry, ZipOutputStream}

import com.torvonor.book.BookId
import com.torvonor.reader.BookContainer
import com.torvonor.util.compress.rar.InputStreamVolumeManager
import com.torvonor.util.compress.{Decompress, DecompressJava}
import com.torvonor.util.io.{DrivePath, FsPath}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

class BookOrderTest {
  // DrivePath is registered before root is made, so that local paths resolve through FsPath.
  FsPath.register(DrivePath)
  private val root = DrivePath.of(Files.createTempDirectory("book-order").toFile)

  @After
  def deleteFolder(): Unit = {
    root.emptyDir()
    root.delete()
  }

  private def await[T](f: Future[T]): T = Await.result(f, 10.seconds)
  /**
   * BookContainer.of gives an Option, and .get fails the test with an exception when the path is
   * not taken as a book.
   */
  private def book(name: String) = new BookFile(BookContainer.of(root.resolve(name)).get)
  private def names(books: Seq[BookMedia]) = books.map(_.name)

  /**
   * The entry holds three bytes; these tests list and order books but never decode their pages.
   */
  private def cbz(name: String): Unit = {
    val zip = new ZipOutputStream(new FileOutputStream(root.resolve(name).toFile))
    zip.putNextEntry(new ZipEntry("p1.jpg"))
    zip.write(Array[Byte](1, 2, 3))
    zip.close()
  }

  @Test
  def bookOrderIsNameThenTypeThenNumber(): Unit = {
    // A plain string sort would put "v10" before "v2", but here 2 < 10 decides. "Abc" sorts before
    // "Tome", so the series name is compared first.
    val sorted = Seq("Tome c3.cbz", "Tome v10.cbz", "Tome v2.cbz", "Tome.cbz", "Tome v10.5.cbz", "Tome 5.cbz", "Abc v9.cbz")
      .map(DrivePath.of(_)).sorted(BookId.BookOrderFromPath).map(_.name)
    // numbers compare as numbers, an unnumbered book comes first and volumes come before chapters
    assertEquals(Seq("Abc v9.cbz", "Tome.cbz", "Tome 5.cbz", "Tome v2.cbz", "Tome v10.cbz", "Tome v10.5.cbz", "Tome c3.cbz"), sorted)
  }

  @Test
  def pathsResolveRelativizeAndNest(): Unit = {
    val file = root.resolve("a" + File.separator + "b.txt")
    assertEquals("a" + File.separator + "b.txt", root.relativize(file).path)
    assertTrue(file.isChildOf(root))
    assertFalse(root.isChildOf(file))
    assertFalse(root.isChildOf(root))
    assertTrue(file.parent.mkDirs())
    assertTrue(file.write("12"))
    assertEquals("12", file.readString)
    // nodesRec lists the folder a before the file inside it; only a is a folder, because b.txt was
    // written as a file.
    assertEquals(Seq(file.parent, file), root.nodesRec.toList)
    assertEquals(file.root, root.root)
  }

  @Test
  def folderListsBooksInOrderAndFindsNeighbours(): Unit = {
    Seq("S v10.cbz", "S v1.cbz", "S v2.cbz").foreach(cbz)
    root.resolve("S v3").mkDirs()
    root.resolve("S v3" + File.separator + "p.png").write("x")
    root.resolve("extra").mkDirs()
    root.resolve(".hidden").mkDirs()
    root.resolve("notes.txt").write("x")
    // BookFolder.of keeps one instance per path, and book(...).parent resolves to this same root.
    // So the refresh below also changes what findNext sees.
    val folder = BookFolder.of(root)
    // plain folders are listed, other files and names starting with "." are not
    assertEquals(Seq("extra", "S v1", "S v2", "S v3", "S v10"), names(await(folder.subMedias)))
    // Books show without their extension ("S v1" for S v1.cbz). S v3 is the image folder, sorted
    // by its number between v2 and v10.
    assertEquals(Seq("S v1", "S v2", "S v3", "S v10"), names(await(folder.subMediaFiles)))
    // Equality goes by container, so a newly built book("S v3") equals the one taken from the
    // listing.
    assertEquals(Some(book("S v3")), await(book("S v2.cbz").findNext))
    // lift(index + 1) past the last book gives None; findPrev on the first book gets None the same
    // way from lift(-1).
    assertEquals(None, await(book("S v10.cbz").findNext))
    assertEquals(None, await(book("S v1.cbz").findPrev))
    assertEquals(Seq("S v1", "S v2"), names(await(book("S v2.cbz").findUntil)))
    assertEquals(Seq("S v3", "S v10"), names(await(book("S v3").findFrom)))
    // Archives match by file name without extension, and image folders match by folder name.
    assertEquals(Some(book("S v10.cbz")), await(folder.findFile("S v10")))
    assertEquals(Some(book("S v3")), await(folder.findFile("S v3")))
    // the listing is kept until refresh
    cbz("S v4.cbz")
    // Still 4 (v1, v2, v3 and v10): the listing was read before S v4.cbz existed, and extra is a
    // folder, not a book.
    assertEquals(4, await(folder.subMediaFiles).size)
    folder.refresh
    // After the refresh, v4 sorts between v3 and v10, so it becomes the next book after v3.
    assertEquals(Some(book("S v4.cbz")), await(book("S v3").findNext))

    val manager = new BookManager(root, 96)
    manager.setReadState(book("S v1.cbz"), ReadAtEnd)
    // From v1, which is included in the search but read, the search moves on to v2.
    assertEquals(Some(book("S v2.cbz")), await(book("S v1.cbz").findNextUnread(manager)))
    // From v2 the starting book is itself unread, so it is the result.
    assertEquals(Some(book("S v2.cbz")), await(book("S v2.cbz").findNextUnread(manager)))
  }

  /** A RAR 4 archive holding the files uncompressed (method "store"). */
  private def rar(files: (String, Array[Byte])*): Array[Byte] = {
    // Builds one block, little-endian: a 2-byte CRC slot, the kind byte, the flags, the total size
    // (7 plus the body length), then the body.
    def header(kind: Int, flags: Int, body: Array[Byte]): Array[Byte] = {
      val b = ByteBuffer.allocate(7 + body.length).order(LITTLE_ENDIAN)
      b.putShort(0).put(kind.toByte).putShort(flags.toShort).putShort((7 + body.length).toShort).put(body)
      val crc = new CRC32
      // The CRC skips the first two bytes, so it covers everything but its own slot. Only its low
      // 16 bits are written back at offset 0.
      crc.update(b.array, 2, b.capacity - 2)
      b.putShort(0, crc.getValue.toShort).array
    }
    val out = new ByteArrayOutputStream
    out.write(Array[Byte](0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00))
    out.write(header(0x73, 0, new Array[Byte](6)))
    for ((name, data) <- files) {
      val crc = new CRC32
      crc.update(data)
      // 25 is the size of the fixed fields written below: 4+4+1+4+4+1+1+2+4 bytes, before the
      // name. US-ASCII gives one byte per character, so name.length is the name's byte count.
      val body = ByteBuffer.allocate(25 + name.length).order(LITTLE_ENDIAN)
      // Both size fields are data.length, because the data follows the header as is. The data CRC
      // is kept in full 32 bits, unlike the 16 bits of the header CRC.
      body.putInt(data.length).putInt(data.length).put(3.toByte).putInt(crc.getValue.toInt).putInt(0x5a210000)
        .put(20.toByte).put(0x30.toByte).putShort(name.length.toShort).putInt(0x20).put(name.getBytes("US-ASCII"))
      out.write(header(0x74, 0x8000, body.array))
      out.write(data)
    }
    out.write(header(0x7b, 0x4000, Array.empty))
    out.toByteArray
  }

  @Test
  def rarListsAndExtractsFromFileAndStream(): Unit = {
    // b.jpg is written first, so the archive's order is b.jpg, a.jpg rather than name order.
    val bytes = rar("b.jpg" -> Array[Byte](4, 5), "a.jpg" -> Array[Byte](1, 2, 3))
    val file = root.resolve("book.cbr")
    file.write(bytes)
    val decompress = Decompress.decompress(file, DecompressJava)
    var listed = Seq.empty[(String, Seq[Byte])]
    // inspect hands over only the entries the filter accepts, so b.jpg is skipped.
    decompress.inspect(_ == "a.jpg", (name, data) => listed :+= name -> data.toSeq)
    assertEquals(Seq("a.jpg" -> Seq[Byte](1, 2, 3)), listed)
    assertEquals(Seq[Byte](4, 5), decompress.extract("b.jpg").get.toSeq)
    // A name that is not in the archive gives None rather than an error.
    assertEquals(None, decompress.extract("c.jpg"))
    decompress.close()

    // Reads the same file again through a stream-backed volume manager instead of a file path.
    val archive = new junrar.Archive(new InputStreamVolumeManager(new FileInputStream(file.toFile)))
    assertEquals(Seq("b.jpg", "a.jpg"), archive.getFileHeaders.asScala.map(_.getFileNameString))
    val out = new ByteArrayOutputStream
    // Index 1 is the second header, a.jpg.
    archive.extractFile(archive.getFileHeaders.get(1), out)
    assertEquals(Seq[Byte](1, 2, 3), out.toByteArray.toSeq)
    archive.close()
  }
}
