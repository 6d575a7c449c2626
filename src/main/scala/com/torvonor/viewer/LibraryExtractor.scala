/*
 * Copies bundled native libraries from classpath resources into a per-version folder under the
 * system temp directory, then points the LWJGL and Java native library path properties at that
 * folder. extract is the entry point and does nothing on Android or in dev builds. A ".done"
 * marker in the folder records a finished extraction, so later starts reuse the files instead of
 * copying them again. The zip-scanning helpers pick out top-level native entries from jar or exe
 * files on the class path and write them with the same extractLibrary routine.
 */
package com.torvonor.viewer

import java.io.{File, InputStream}
import java.net.URL
import java.util.StringTokenizer
import java.util.zip.ZipInputStream

import com.ixledex.io.log.Log
import com.ixledex.io.ByteInputStream
import com.ixledex.opengl.GLc
import com.torvonor.util.io.DrivePath
import com.torvonor.util.{ResourceUtil, Extension, Generator}

import scala.collection.JavaConversions._

final class LibraryExtractor {
  /**
   * Resource names are looked up at the classpath root, and each is written into the library
   * folder under the same name.
   */
  private val libraries = List("lwjgl64.dll", "lwjgl.dll", "liblwjgl64.so", "liblwjgl.so",
    "liblwjgl.dylib", "jmtp64.dll", "jmtp.dll")
  private val libraryExt = List("dll", "so", "jnilib", "dylib")

  def extract: Any = {
    if (!GLc.android && !Version.isDev) {
      val tmpDir = DrivePath.of(System.getProperty("java.io.tmpdir"))
      // The version in the folder name sends each release to a fresh folder, so an older release's
      // marker never causes a skip.
      val libraryDir = tmpDir.resolve(s"bonzai-reader-${Version.version}")
      Log.println(s"Library folder: $libraryDir")
      libraryDir.mkDirs

      val done = libraryDir.resolve(".done")
      if (Version.isDev) {
        done.delete
      }

      if (!done.exists) {
        libraries.foreach { library =>
          ResourceUtil.autoClosable ( classOf[LibraryExtractor].getResourceAsStream("/" + library) ) { is =>
            extractLibrary(libraryDir, is, library)
          }
        }

        // The marker is written only if something landed in the folder, so an empty folder leads
        // to another extraction attempt on the next start.
        if (!libraryDir.childNodes.isEmpty) {
          done.write(Version.version)
        }
      }

      Log.println(s"Updating library pathes")
      // Both properties are set even when extraction was skipped, so the files from an earlier run
      // are used.
      System.setProperty("org.lwjgl.librarypath", libraryDir.path)
      System.setProperty("java.library.path", libraryDir.path)
    }
  }

  private def findClassPaths: Iterator[URL] = {
    new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator).map {
      classpath =>
        val fileName = classpath.asInstanceOf[String]
        val fp = DrivePath.of(fileName)
        (classpath, fileName, fp)
    } withFilter {
      case (_, fileName, fp) => fp.exists && (fileName.endsWith(".jar") || fileName.endsWith(".exe"))
    } map {
      case (_, _, fp) => fp.toFile.toURI.toURL
    }
  }

  private def extractLibraries(libraryDir: DrivePath, url: URL) = {
    ResourceUtil.autoClosable ( new ZipInputStream(url.openStream()) ) { zis =>
      Generator onFunction(zis.getNextEntry) withFilter ( entry => isLibrary(entry.getName) ) foreach { entry =>
        extractLibrary(libraryDir, zis, entry.getName)
      }
    }
  }

  private def isLibrary(entryName: String) = {
    // Only top-level entries count, and case is ignored: "LWJGL.DLL" matches, "native/lwjgl.dll"
    // does not.
    !entryName.contains("/") && libraryExt.contains(Extension.detectExt(entryName).toLowerCase())
  }

  private def extractLibrary(libraryDir: DrivePath, is: InputStream, name: String) = {
    Log.println(s"Extracting library: $name")

    val file = libraryDir.resolve(name)
    // Deleting first means the new file holds only this stream's bytes, replacing anything left by
    // an earlier run.
    file.delete
    file.write(ByteInputStream.readFully(is))
  }
}
