/*
 * Loads the packaged layouts, theme, images and language files the way the viewer does, and checks
 * each holds what the code looks up. Layout checks walk each file's root and named widgets,
 * matching a class or any superclass by simple name. The theme check finds every style name in
 * `UiStyle` by reflection and applies each style to a widget of a fitting kind. The language check
 * compares the English and French files key by key, counting "%s" placeholders, then switches
 * `LangSupport` between the two.
 */
package com.torvonor.viewer

import java.io.InputStreamReader
import java.util.PropertyResourceBundle

import com.ixledex.io.Stream
import com.ixledex.serialize.{ThemeIO, UiIO}
import com.ixledex.ui.widget.{Label, TextField, Widget}
import com.ixledex.ui.{Theme, UI}
import com.torvonor.util.i18n.{LangCode, LangResource, LangSupport}
import com.torvonor.viewer.ui.UiStyle
import org.junit.Assert._
import org.junit.Test

/** The layouts, the theme and the texts hold what the code looks up in them. */
class ResourcesTest {
  /**
   * One asset set serves every layout, theme and UI built here.
   */
  private val assets = UI.createAssets()

  /** The class of each root, then "name:Class" of each widget the code binds or finds. */
  private val layouts = Map(
    "browser/browser.ui.json" -> Seq("Panel", "browser-menu:BrowserMenu", "browser-menu-openhome:Label",
      "browser-menu-open:Label", "browser-menu-refresh:Label", "browser-menu-deviceConnect:Label",
      "browser-menu-deviceStatus:ConnectStatusMenu", "browser-menu-deviceSync:SynchronizeMenu", "browser-list:List",
      "browser-listScroll:ScrollPane", "browser-lastRead:List", "browser-lastReadScroll:ScrollPane",
      "browser-lastReadHide:Button", "browser-bar:NavigationBar", "browser-filter:TextField",
      "browser-filterClear:Label", "browser-filterClearTip:Label", "browser-helpListScroll:ScrollPane",
      "browser-helpList:List"),
    "browser/file-browser.ui.json" -> Seq("Panel", "filebrowse-input:TextField", "filebrowse-open:Label",
      "filebrowse-bar:NavigationBar", "filebrowse-files:List", "filebrowse-drives:List"),
    "browser/open-dialog.ui.json" -> Seq("OpenDialog", "open-pathText:Label", "open-path:TextField",
      "open-pathButton:Label"),
    "browser/connect-device.ui.json" -> Seq("ConnectDeviceDialog", "connect-device-text:Label",
      "connect-device-idText:Label", "connect-device-pathText:Label", "connect-device-pathButton:Label",
      "connect-device-id:TextField", "connect-device-path:TextField"),
    "reader/reader.ui.json" -> Seq("Panel", "reader-page:ReaderWidget", "reader-pageOverlay:ViewRegionOverlay",
      "reader-pageOverlayOver:Widget", "reader-menubar:Panel", "reader-menu:Menu", "reader-title:Label",
      "reader-thumbnailPanel:Panel", "reader-thumbnailScroll:ScrollPane", "reader-thumbnail:List",
      "reader-thumbnailClose:Label", "reader-editSave:Label", "reader-popup:ReaderPopup",
      "reader-menu-readDir:Label", "reader-menu-zoom:IncrementWidget", "reader-menu-readOverlay:CheckBox",
      "reader-menu-webtoons:CheckBox", "reader-menu-doublepage:CheckBox", "reader-menu-fullSize:RadioButton",
      "reader-menu-fillWidth:RadioButton", "reader-menu-fillHeight:RadioButton", "reader-menu-fit:RadioButton",
      "reader-menu-thumbnail:Label", "reader-menu-edit:Label"),
    "reader/thumbnail-popup.ui.json" -> Seq("ThumbnailPopup", "thumbnail-menu-open:Label",
      "thumbnail-menu-move:IncrementAndValidateWidget", "thumbnail-menu-delete:Label"),
    "readend/reader-end.ui.json" -> Seq("Panel", "readend-title:Label", "readend-book:Label",
      "readend-return:Label", "readend-next:Label", "readend-folder:Label"))

  /** Whether the class of w, or one it extends, has that simple name. */
  private def isA(w: AnyRef, simpleName: String): Boolean =
    // Walks from the object's class up to `Object`, stopping at the null past it; interfaces are
    // not checked.
    Iterator.iterate[Class[_]](w.getClass)(_.getSuperclass).takeWhile(_ != null).exists(_.getSimpleName == simpleName)

  @Test
  def layoutsHoldTheBoundWidgets(): Unit = {
    // The first entry of each list is the root's class; the rest are "name:Class" pairs.
    for ((path, root +: names) <- layouts) {
      val ui = UiIO.read(new Stream("/com/torvonor/viewer/" + path), assets)
      assertTrue(path, isA(ui, root))
      // Splitting on ':' gives the widget's name and the class it must be or extend.
      for (Array(name, cls) <- names.map(_.split(':'))) {
        val w: Widget = ui.find(name)
        assertNotNull(path + " " + name, w)
        assertTrue(path + " " + name + " is a " + w.getClass, isA(w, cls))
      }
    }
  }

  /** Label styles go to labels, TextField to text fields, any other style to any widget. */
  @Test
  def themeHoldsEveryStyleOfUiStyle(): Unit = {
    val theme = new Theme
    // Loads the theme into `theme`, which the `UI` below is then built on.
    ThemeIO.read(new Stream("/com/torvonor/viewer/ui/torvonor.theme.xml"), assets, theme)
    val ui = new UI(theme, assets)
    assertNotNull(theme.getSprite(UiStyle.SpriteBorder))
    // Each style constant of the `UiStyle` object is a public method named "Style…" that returns a
    // String; the count pins how many there are.
    val styles = UiStyle.getClass.getMethods.filter(m => m.getName.startsWith("Style") && m.getReturnType == classOf[String])
    assertEquals(28, styles.length)
    for (name <- styles.map(_.invoke(UiStyle).asInstanceOf[String])) {
      val style = theme.getStyle(name)
      assertNotNull(name, style)
      // Label styles and the page number style go to a `Label`, the text field style to a
      // `TextField`, any other style to a plain `Widget`.
      style.apply(ui, if (name.startsWith("Label") || name == UiStyle.StylePageNumber) new Label
        else if (name == UiStyle.StyleTextField) new TextField else new Widget)
    }
  }

  /** Titles wrap so that words exactly filling a line stay on it. */
  @Test
  def titlesWrapAtTheFullLength(): Unit = {
    // With length 5, "aa bb" is exactly 5 characters and stays on the first line; only "cc" wraps.
    assertEquals("aa bb\ncc", UiStyle.splitByLength("aa bb cc", 5))
    // A single word of exactly 5 characters fills its line alone.
    assertEquals("aaaaa\nbb", UiStyle.splitByLength("aaaaa bb", 5))
  }

  /** The loading screen's logos and the error image read through the engine's texture IO. */
  @Test
  def imagesRead(): Unit =
    for (name <- Seq("logo-64.tga", "logo-96.tga", "logo-128.tga", "error.png", "icon.png"))
      assertNotNull(name, com.ixledex.texture.TextureIO.get().readTexture(new Stream("/com/torvonor/viewer/ui/" + name)))

  /** Both languages have every key, with the same arguments, and are found through LangSupport. */
  @Test
  def languagesHoldEveryText(): Unit = {
    def read(suffix: String) = {
      val s = new Stream("/com/torvonor/viewer/TorvoNor" + suffix + ".properties")
      // The bundle reads the whole file when built, so the stream can be closed right after.
      try new PropertyResourceBundle(new InputStreamReader(s.open, "UTF-8")) finally s.close()
    }
    val (en, fr) = (read(""), read("_fr"))
    for (key <- Text.texts.map(_.key)) {
      // The -1 limit keeps a trailing empty part, so "Browse %s" splits into two parts and counts
      // one argument.
      val args = en.getString(key).split("%s", -1).length - 1
      assertEquals(key, args, fr.getString(key).split("%s", -1).length - 1)
      // format fails on any other % sign
      fr.getString(key).format(Seq.fill(args)("x"): _*)
    }
    // Exactly these six texts take arguments.
    assertEquals(Set("BrowseFolder", "OpenUnread", "ReadNextUnread", "EmptyBook", "DeviceDisconnect",
      "DeviceSynchronizeAt"), Text.texts.map(_.key).filter(en.getString(_).contains("%s")).toSet)

    val lang = new LangSupport(new LangResource("TorvoNor", "/com/torvonor/viewer/"), Text.texts)
    lang.setLang(LangCode.Fr)
    // After `setLang`, each text looks itself up in the chosen language and fills in its argument.
    assertEquals("Parcourir BD", Text.BrowseFolder.get("BD"))
    lang.setLang(LangCode.En)
    assertEquals("Browse BD", Text.BrowseFolder.get("BD"))
  }
}
