/*
 * Opens an archive as a Decompress by reading its first byte to choose ZIP, RAR or 7z, and picks a
 * native or JVM reader from the implementation setting. Drive paths are opened as files. Other
 * paths are read as streams, except that 7z without the native route is first copied to a temp
 * file through FsPathAccess.
 */
package com.torvonor.util.compress

import java.io._

import com.torvonor.util.ResourceUtil.autoClosable
import com.torvonor.util.io.{DrivePath, FsPath, FsPathWithInputStream}
import com.torvonor.util.{Cache, Extension}
import config.BookExtension.{RAR, SEVEN_ZIP, ZIP}

trait Decompress extends Closeable {
  def inspect(entryCallback: String ⇒ Boolean,
              dataCallback: (String, Array[Byte]) ⇒ Unit = (_, _) ⇒ ()): Unit

  def extract(entryName: String): Option[Array[Byte]]

  /**
   * Looks up each name with the single-entry extract and passes only found entries to onExtract,
   * so names with no entry are skipped without error.
   */
  def extract(
      entryNames: Seq[String],
      onExtract: (String, Array[Byte]) ⇒ Unit
  ): Unit =
    entryNames
      .map { entryName ⇒
        (entryName, extract(entryName))
      }
      .foreach {
        case (entryName, bytesOpt) ⇒
          bytesOpt.foreach { bytes ⇒
            onExtract(entryName, bytes)
          }
      }
}

object Decompress {
  def decompress(
      path: FsPath,
      impl: DecompressImplementation = DecompressBest
  ): Decompress = {
    FsPathAccess.use(path) { file ⇒
      val firstByte = autoClosable(new RandomAccessFile(file, "r"))(_.read())
      val format = detectFormat(firstByte)

      // Because && binds tighter than ||, the native library is used for RAR under DecompressBest
      // or for any format under DecompressNative, and only when it is available; a ZIP under
      // DecompressBest goes to ZipDecompress.
      if ((format == RAR && impl == DecompressBest || impl == DecompressNative) && SevenZipDecompressNatif.isAvailable)
        format match {
          case ZIP ⇒ SevenZipDecompressNatif.of(file, "zip")
          case RAR ⇒ SevenZipDecompressNatif.of(file, "rar")
          case SEVEN_ZIP ⇒ SevenZipDecompressNatif.of(file, "7z")
        } else
        format match {
        case ZIP ⇒ new ZipDecompress(file)
        case RAR ⇒ new RarDecompress(file)
        case SEVEN_ZIP ⇒ new SevenZipDecompress(file)
      }
    } { is ⇒
      val pis = new PushbackInputStream(is, 1)
      val firstByte = pis.read()
      // Pushes the byte back so the chosen reader sees the stream from its start.
      pis.unread(firstByte)

      detectFormat(firstByte) match {
        case ZIP ⇒ new ZipDecompressStream(pis)
        case RAR ⇒ new RarDecompress(pis)
        case SEVEN_ZIP if impl == DecompressNative && SevenZipDecompressNatif.isAvailable ⇒
          SevenZipDecompressNatif.of(pis, "7z")
        // The stream is closed first, because this 7z reader takes a File and reads a cached copy
        // of the path instead.
        case SEVEN_ZIP if impl != DecompressNative || !SevenZipDecompressNatif.isAvailable ⇒
          pis.close()
          FsPathAccess.useCached(path)(new SevenZipDecompress(_))
        case _ ⇒
          pis.close()
          throw new UnsupportedOperationException
      }
    }
  }

  // Identifies the archive type from the first byte of its content
  private def detectFormat(firstByte: Int): Extension = firstByte match {
    // Any byte not listed here raises a MatchError.
    case 0x37 ⇒ SEVEN_ZIP
    case 0x50 ⇒ ZIP
    case 0x52 ⇒ RAR
  }
}

private object FsPathAccess extends Cache[FsPath, File] {
  private lazy val FileCache = DrivePath.tmpDir("file-cache")

  override protected[this] def keyToValue(fsPath: FsPath): File =
    fsPath match {
      case drivePath: DrivePath ⇒ drivePath.toFile
      case _ ⇒
        // Each path gets its own copy, so paths sharing a name don't overwrite each other's.
        val cache = DrivePath.of(File.createTempFile("cached-", "-" + fsPath.name, FileCache.toFile))
        cache.write(fsPath.readBytes)
        cache.toFile
    }

  /**
   * Drive paths go to pathFunc, and stream-backed paths go to isFunc with a newly opened stream.
   * Anything else is read fully into memory and wrapped as a stream.
   */
  def use[T](
      fsPath: FsPath
  )(pathFunc: File ⇒ T)(isFunc: InputStream ⇒ T): T =
    fsPath match {
      case drivePath: DrivePath ⇒
        pathFunc(drivePath.toFile)
      case fsStream: FsPathWithInputStream ⇒
        isFunc(fsStream.open)
      case _ ⇒
        isFunc(new ByteArrayInputStream(fsPath.readBytes))
    }

  def useCached[T](fsPath: FsPath)(pathFunc: File ⇒ T): T =
    pathFunc(of(fsPath))
}
sealed trait DecompressImplementation
case object DecompressBest extends DecompressImplementation
case object DecompressJava extends DecompressImplementation
case object DecompressNative extends DecompressImplementation
