/*
 * Loads translations from UTF-8 properties bundles and writes them into a fixed collection of lang
 * strings whenever the language changes. setLang maps the language code to a locale, loads the
 * bundle through LangResource and falls back to English if that locale's bundle is missing. It
 * then sets each string to its translation, or to its key when none is found, and finally notifies
 * the registered listeners. setLang locks the LangSupport instance, while listener changes and
 * notification lock the listener set.
 */
package com.torvonor.util.i18n

import java.io.InputStream
import java.io.InputStreamReader
import java.util._

import scala.collection.JavaConversions._

import com.ixledex.io.Stream
import com.ixledex.io.log.Log
import com.ixledex.util.Sets
import com.torvonor.util.ErrorUtil

/** Handles translations of lang strings */
final class LangSupport(resource:LangResource, strings: Iterable[LangString]) {

  /**
   * Registration, removal and notification all synchronize on this set, so it may be used from
   * threads other than the one calling setLang.
   */
  private val listeners: java.util.Set[LangListener] = Sets.weak[LangListener]()
  /**
   * Starts unset (null), so the first setLang call with any code always loads and notifies.
   */
  private var currentLang: LangCode.Value = _

  /** Changes the language of all lang strings */
  def setLang(langCode: LangCode.Value): Boolean = synchronized {
    // Asking for the current code again does no reload, sends no notification and returns false.
    if (currentLang != langCode) {
      currentLang = langCode

      val locale = getLocale

      // load the translation bundle
      var askForTrad = false
      var bundles = Option.empty[ResourceBundle]
      if (locale != null) {
        var bundle: ResourceBundle = null
        var bundleLocale: Locale = null

        try {
          // Passing resource as the Control means LangResource.newBundle decides which file is
          // read.
          bundle = ResourceBundle.getBundle(resource.resourceName, locale, resource)

          bundleLocale = locale
        } catch {
          case ex: MissingResourceException ⇒
            // use default native english translations
            bundle = ResourceBundle.getBundle(resource.resourceName, Locale.ENGLISH, resource)

            bundleLocale = Locale.ENGLISH

            askForTrad |= langCode == LangCode.AutoDetect
        }

        if (bundle != null) {
          askForTrad |= bundleLocale.getLanguage != locale.getLanguage

          bundles = Some(bundle)
        }
      }

      // for each lang string
      strings.foreach { langString ⇒
        val key = langString.key

        // Dev has a null locale and so no bundle, so every string gets its own key and nothing is
        // logged; under other codes a missing key is logged and the key is used.
        val trad = bundles.map(bundle ⇒ ErrorUtil.tryOptionSilent(bundle.getString(key))).flatten.getOrElse {
          if (langCode != LangCode.Dev)
            Log.println("Translation missing for " + key)

          key
        }

        langString.set(trad)
      }

      onLangChanged
      true
    } else false
  }

  def getLangCode = currentLang

  /**
   * A null locale tells setLang to skip loading bundles entirely.
   */
  def getLocale = currentLang match {
    case LangCode.En => Locale.ENGLISH
    case LangCode.Fr => Locale.FRENCH
    case LangCode.Dev => null
    case LangCode.AutoDetect => Locale.getDefault
  }

  def addLangListener(listener: LangListener): Boolean = listeners.synchronized {
    listeners.add(listener)
  }

  def removeLangListener(listener: LangListener): Boolean = listeners.synchronized {
    listeners.remove(listener)
  }

  /**
   * Runs inside setLang's lock, after every string has been updated.
   */
  private def onLangChanged: Unit = listeners.synchronized {
    listeners.foreach(_.onLangChanged)
  }
}
object LangSupport {
  /** Reads UTF-8 properties files */
  private object UTF8Control extends ResourceBundle.Control {
    override def newBundle(baseName: String, locale: Locale, format: String, loader: ClassLoader,
                           reload: Boolean): ResourceBundle  = {
      val bundleName = toBundleName(baseName, locale)
      val resourceName = toResourceName(bundleName, "properties")

      val inputStream: InputStream =
        if (reload) {
          val url = loader.getResource(resourceName)
          if (url != null) {
            val connection = url.openConnection()
            connection.setUseCaches(false)
            connection.getInputStream
          } else null
        } else {
          loader.getResourceAsStream(resourceName)
        }

      if (inputStream != null) {
        try {
          new PropertyResourceBundle(new InputStreamReader(inputStream, "UTF-8"))
        } finally {
          inputStream.close()
        }
      } else {
        null
      }
    }
  }
}
trait LangListener {
  def onLangChanged
}

/**
 * newBundle puts resourceDir in front of the standard file name, e.g. directory "i18n/", base
 * "lang" and French give "i18n/lang_fr.properties".
 */
final class LangResource(val resourceName: String, resourceDir: String) extends ResourceBundle.Control {

  override def newBundle(baseName: String, locale: Locale, format: String, loader: ClassLoader, reload: Boolean): ResourceBundle  = {
    val resourceName = resourceDir + toResourceName(toBundleName(baseName, locale), "properties")

    val stream = new Stream(resourceName)
    // The stream is closed only after the constructor has read the whole properties file.
    try new PropertyResourceBundle(new InputStreamReader(stream.open, "UTF-8"))
    finally stream.close()
  }
}
