/*
 * Menu popup for the reader screen that reads its settings from `screen.action` and writes them
 * back. `init` must run before `showPopup`: it looks up named widgets in the popup's layout and
 * binds them to handlers that write to `screen.action`. `showPopup` then refreshes each widget
 * from `screen.action` before showing. The four view-mode radio buttons share one group, whose
 * listener maps the selected button to a `ViewMode`. Zoom changes resync the mode, and mode
 * changes resync the zoom.
 */
package com.torvonor.viewer.reader

import com.ixledex.math.Point
import com.ixledex.ui.widget.MenuPopup
import com.ixledex.ui.widget.RadioGroup
import com.ixledex.ui.widget.RadioButton
import com.ixledex.ui.widget.CheckBox
import com.ixledex.ui.widget.Label
import com.ixledex.ui.UI
import com.torvonor.viewer.Text
import com.torvonor.viewer.ui.IncrementWidget
import com.ixledex.opengl.GLc

final class ReaderPopup extends MenuPopup {
	private var screen: ReaderScreen = _

	// Events

	private val group = new RadioGroup()
	// The listener is registered at construction, but the group stays empty until `init` adds the
	// four mode buttons.
	group.addChangeListener { _ => onModeChanged }

	// Widgets

	private var readDir: Label = _
	private var zoom: IncrementWidget = _

	private var readOverlay: CheckBox = _

	private var webtoons: CheckBox = _
	private var detectDoublePage: CheckBox = _

	private var fullSize: RadioButton = _
	private var fillWidth: RadioButton = _
	private var fillHeight: RadioButton = _
	private var fit: RadioButton = _

	private var thumbnail: Label = _
	private var edit: Label = _

	def init(screen: ReaderScreen): Unit = {
		this.screen = screen

		readDir = find("reader-menu-readDir")
		readDir.addActionListener(_ => onReadDirAction)

		zoom = find("reader-menu-zoom")
		// The doubled `%%` yields a literal percent sign, so a zoom value of 150 shows as "150 %".
		zoom.valueFormat = "%s %%"
		zoom.onIncrementAction(onZoomIncrementAction)

		readOverlay = find("reader-menu-readOverlay")
		readOverlay.setTextObject(Text.ReadOverlay)
		readOverlay.addChangeListener(_ => {
			// A change writes back to `screen.action` only when it is reported while
			// `isValueAdjusting` is true. The same guard is on the webtoons and double-page boxes.
			if (readOverlay.isValueAdjusting)
				onReadOverlayAction
		})

		webtoons = find("reader-menu-webtoons")
		webtoons.setTextObject(Text.Webtoons)
		webtoons.addChangeListener(_ => {
			if (webtoons.isValueAdjusting)
				onReadWebtoonAction
		})

		detectDoublePage = find("reader-menu-doublepage")
		detectDoublePage.setTextObject(Text.DetectDoublePage)
		detectDoublePage.addChangeListener(_ => {
			if (detectDoublePage.isValueAdjusting)
				onDetectDoublePageAction
		})

		fullSize = find("reader-menu-fullSize")
		fullSize.setTextObject(Text.FullSize)

		fillWidth = find("reader-menu-fillWidth")
		fillWidth.setTextObject(Text.FitWidth)

		fillHeight = find("reader-menu-fillHeight")
		fillHeight.setTextObject(Text.FitHeight)

		fit = find("reader-menu-fit")
		fit.setTextObject(Text.Fit)

		thumbnail = find("reader-menu-thumbnail")
		thumbnail.addActionListener(_ => switchThumbnail)

		edit = find("reader-menu-edit")
		edit.setTextObject(Text.EditBook)
		edit.addActionListener(_ => switchToEdit)
		// The edit entry is hidden on Android.
		edit.setVisible(!GLc.android)

		// The group is cleared first so that calling `init` again does not add the buttons a
		// second time.
		group.clear()
		group.add(fullSize)
		group.add(fillWidth)
		group.add(fillHeight)
		group.add(fit)
	}

	override def showPopup(ui: UI, point: Point): Boolean = {
		syncThumbnailState
		syncEditState
		syncReadDirText
		syncZoom
		syncMode

		readOverlay.setSelected(screen.action.readerOverlay)

		webtoons.setSelected(screen.action.webtoons)
		detectDoublePage.setSelected(screen.action.detectDoublePage)
		super.showPopup(ui, point)
	}

	// Reader overlay

	private def onReadOverlayAction: Unit = {
		screen.action.readerOverlay = readOverlay.isSelected
	}

	// Zoom

	private def onZoomIncrementAction(increment: Int): Int = {
		// The result of `incrementZoom` is returned to the zoom widget. The mode is resynced
		// because changing the zoom may change `readMode`.
		val res = screen.action.incrementZoom(increment)
		syncMode
		res
	}

	private def syncZoom: Unit = {
		zoom.value = screen.action.zoom
	}

	// Webtoons

	private def onReadWebtoonAction: Unit = {
		screen.action.webtoons = webtoons.isSelected
	}

	// Detect double page

	private def onDetectDoublePageAction: Unit = {
		val doublePage = detectDoublePage.isSelected
		screen.action.detectDoublePage = doublePage
		
		// Turning double-page detection on selects the fit button. Turning it off leaves the
		// current mode unchanged.
		if (doublePage)
			fit.setSelected(true)
	}

	// ViewMode

	private def onModeChanged: Unit = {
		// Any selection other than the three named buttons, including no selection, maps to
		// `FullSize`.
		screen.action.readMode = {
			if (group.getSelected eq fillWidth)
				ViewMode.FillWidth
			else if (group.getSelected eq fillHeight)
				ViewMode.FillHeight
			else if (group.getSelected eq fit)
				ViewMode.FitScreen
			else
				ViewMode.FullSize
		}
		// A new mode may give a different zoom, so the zoom widget is refreshed.
		syncZoom
	}

	private def syncMode: Unit = {
		val value = screen.action.readMode
		val button = value match {
			case ViewMode.FullSize => fullSize
			case ViewMode.FillWidth => fillWidth
			case ViewMode.FillHeight => fillHeight
			case ViewMode.FitScreen => fit
		}
		group.setSelected(button)
	}

	// Read dir

	private def onReadDirAction: Unit = {
		screen.action.switchReadDir
		syncReadDirText
	}

	private def syncReadDirText: Unit = {
		readDir.setTextObject {
			if (screen.action.isReadRightToLeft)
				Text.RightToLeft
			else
				Text.LeftToRight
		}
	}

	// Thumbnail

	private def switchThumbnail: Unit = {
		// Toggling thumbnails also refreshes the edit entry, then the popup closes.
		screen.action.switchThumbnail
		syncThumbnailState
		syncEditState
		hidePopup
	}

	private def syncThumbnailState: Unit = {
		thumbnail.setTextObject {
			if (screen.action.isThumbnailVisible)
				Text.HideThumbnail
			else
				Text.ShowThumbnail
		}
	}

	// Edit book

	private def switchToEdit: Unit = {
		// Editing starts only after thumbnails are visible. If they are hidden, `switchThumbnail`
		// shows them and already closes the popup.
		if (!screen.action.isThumbnailVisible)
			switchThumbnail

		screen.action.startBookEdition
		hidePopup
	}

	private def syncEditState: Unit = {
		edit.setEnabled(!screen.action.isBookEditing)
	}
}
