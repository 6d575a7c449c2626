package config

import java.io.File

import com.torvonor.util.Property

/**
 * Settings read from system properties (-Dname=value) once, at first use.
 */
object Config {
  /** The 7-Zip command line tool that packs books. */
  val SEVEN_ZIP_A_EXE = Property("sevenZip.exe", "7z")

  /** Where downloaded files are kept. */
  val DOWNLOAD_CACHE = Property("download.cache", System.getProperty("java.io.tmpdir") + File.separator + "download-cache")
}
