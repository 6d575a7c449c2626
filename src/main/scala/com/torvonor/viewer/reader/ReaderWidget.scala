/*
 * Displays one page of a ReadingPages collection as a zoomable, scrollable view. In webtoon mode
 * neighbouring pages are stacked above and below it, and a thumbnail overlay marks the visible
 * region. Each frame, update calls updatePage, which advances the state's action, resolves page
 * transitions, activates and preloads pages, sizes the page rectangle for the view mode, derives
 * the allowed position range, offsets the rectangle by the position and refreshes the overlay.
 * renderGL then draws from the same area and current fields. setPage must follow autoInit, because
 * it shows the overlay that autoInit looks up.
 */
package com.torvonor.viewer.reader

import com.ixledex.camera.Viewport
import com.ixledex.font.Anchor
import com.ixledex.io.event.{FocusEvent, FocusListener}
import com.ixledex.math.{Area, MathFunc, Vec2}
import com.ixledex.opengl.GLc
import com.ixledex.ui.anim.Fader
import com.ixledex.ui.widget.bind.BindAutoInit
import com.ixledex.ui.widget.{Panel, Widget}
import com.ixledex.ui.{Sprite, UI}
import com.torvonor.util.config.{Configuration, PropertyChangeListener}
import com.torvonor.viewer.TorvoNorView
import com.torvonor.viewer.ui.UiStyle

/**
 * Ways a page is scaled to the screen; computeSize resolves FitScreen to FillWidth or FillHeight
 * for each page.
 */
object ViewMode extends Enumeration {
  val FitScreen, FullSize, FillWidth, FillHeight = Value
}

@BindAutoInit("autoInit")
final class ReaderWidget extends Panel with PropertyChangeListener {
	/**
	 * Holds the view position, its ranges, the running action and the double-page flags, shared by
	 * the scroll, update and render paths.
	 */
	val state = new ReaderWidgetState
	/**
	 * Screen rectangle of the current page, rebuilt by updatePage and read by renderGL and the
	 * webtoon height checks.
	 */
	private val area = new Area
	/**
	 * Scratch rectangle reused for each neighbouring page that renderPage draws.
	 */
	private val areaOther = new Area
	private var regionOverlay: ViewRegionOverlay = _
	private var regionOverlayOver: Widget = _
	private[this] var pages: Option[ReadingPages] = None
	private[this] var statistics: ReadingStatistics = null
	/**
	 * Index of the shown page; it changes only through setPageInternal, so statistics sees every
	 * change.
	 */
	private[this] var current = 0
	/**
	 * Scale factor from the zoom percentage, so 150 becomes 1.5.
	 */
	private[this] var zoom: Float = 1.0f
	private[this] var showOverlay = true
	private[this] var resetOverlay = true
	private[this] var webtoons = false
	private[this] var rightToLeft = false
	/**
	 * 1 for left-to-right and -1 for right-to-left; horizontal steps are multiplied by it so that
	 * forward moves toward the reading end.
	 */
	private[this] var readDirX = if (rightToLeft) -1 else 1

	/**
	 * Checks the visibility of four borders of a page (left, right, top and bottom)
	 * The combination of two visible border indicates which corner of the page is visible.
	 * Three or four visible borders indicate that the full-page fits on the window.
	 */
	def atBounds(dir: Int): Boolean = if (dir < 0) atStart else atEnd
	/**
	 * Start means the top and the reading-start side are visible, and end means the bottom and the
	 * reading-end side; a page that fits the window counts as both.
	 */
	def atStart: Boolean = isTopVisible && isLeftVisible
	def atEnd: Boolean = isBottomVisible && isRightVisible

	/**
	 * Positions run from 0 toward negative x and positive y, as computeOriginAndRange sets the
	 * ranges; right-to-left mirrors the horizontal tests.
	 */
	private def isLeftVisible = if (rightToLeft) state.position.x <= state.positionRange.r else state.position.x >= state.positionRange.l
	private def isRightVisible = if (rightToLeft) state.position.x >= state.positionRange.l else state.position.x <= state.positionRange.r
	private def isTopVisible = state.position.y <= state.positionRange.t
	private def isBottomVisible = state.position.y >= state.positionRange.b

	def move(dx: Int, dy: Int): Unit = state.jump(dx, dy)

	def moveToTop: Unit = {
    // Refresh the page layout first so that the position ranges are current.
    updatePage(0)
    state.jumpTo(state.positionRange.left(rightToLeft), state.positionFitRange.t)
	}

	def moveToBottom: Unit = {
    // Refresh the page layout first so that the position ranges are current.
    updatePage(0)
    state.jumpTo(state.positionRange.right(rightToLeft), state.positionFitRange.b)
	}

	/**
	 * Scrolls the page horizontally or vertically depending on configuration.
   *
   * @return false if the scroll was blocked at the edge, true otherwise
	 */
	def scroll(dir: Int, verticalDir: Boolean): Boolean = {
		// While a bump plays, scrolling is refused and reported as blocked.
		if (state.isInBump) return false

		pages foreach { pages =>
			val forward = dir >= 0
			val backward = dir <= 0

			// Advances the pending action by the maximum duration first, so the edge checks use
			// the state after that advance.
			updatePage(ReaderWidgetState.MaxDuration)

			// At the edge of the page: try to change to the previous/next page.
			if ((forward && atEnd) || (backward && atStart)) {
				if (!autoChangePage(pages, dir)) {
					// Bumps only when no page exists in that direction; a refused change with a
					// page present returns false without bumping.
					if (!pages.exists(current + dir)) { state.bump(dir, vertical = true) }
					return false
				} else if (state.positionRange.l != state.positionRange.r) {
          return true
        }
			}
			// Move view if the direction is non-zero.
			if(dir != 0) {
        pages.at(current) foreach { texture =>
          scrollAction(texture, dir, verticalDir)
        }
      }
		}
    true
	}

	/**
	 * Performs the scroll action.
	 */
	private def scrollAction(texture: GenericTexture, dir: Int, _verticalDir: Boolean) {
		// Double-page spreads always use column order: down first, then across.
		val verticalDir = state.doublePage || _verticalDir

		val forward = dir >= 0
		val backward = dir <= 0
		val to = new Vec2

		// Two scrolling types:
		val h = // horizontal,
			// In column order a sideways step happens only once the vertical end is reached; in
			// row order sideways comes first, and vertical steps happen only once the row's end
			// side is visible.
			if (verticalDir) forward && isBottomVisible && !isRightVisible ||
							   backward && isTopVisible && !isLeftVisible
			else forward && !isRightVisible || backward && !isLeftVisible
		val v = // vertical.
			if (verticalDir) forward && !isBottomVisible || backward && !isTopVisible
			else forward && isRightVisible && !isBottomVisible || backward && isLeftVisible && !isTopVisible
		if(h) { // horizontal
			// Example: a screen 800 wide gives a 400 step and a 120 snap distance; a double page
			// moves a whole screen width and never snaps.
			val step: Float =
        if(state.doublePage) getWidthOnScreen
        else getWidthOnScreen * ReaderWidget.ScrollPortion
      val stepToEdge: Float =
        if(state.doublePage) 0
        else getWidthOnScreen * ReaderWidget.ScrollToEdgePortion

			to.x = state.position.x - readDirX * dir * step
			// In column order a sideways step restarts the next column at the top going forward,
			// or at the bottom going backward.
			to.y =
        if(verticalDir == false) state.position.y
        else if(forward) state.positionRange.t
				else state.positionRange.b

			// Clamp X position to avoid jumping view effect.
			to.x = MathFunc.clamp(to.x, state.positionFitRange.r - 1, state.positionFitRange.l + 1)

			// Snaps to the edge when less than stepToEdge would remain, so no thin sliver needs an
			// extra scroll.
			if(forward && MathFunc.abs(to.x - state.positionRange.right(rightToLeft)) < stepToEdge) to.x = state.positionRange.right(rightToLeft)
			else if(backward && MathFunc.abs(to.x - state.positionRange.left(rightToLeft)) < stepToEdge) to.x = state.positionRange.left(rightToLeft)
			// Quick check to skip page when at the edge.
			if(forward && to.x == state.positionRange.right(rightToLeft) && to.y == state.positionRange.b) to.x -= readDirX
			else if(backward && to.x == state.positionRange.left(rightToLeft) && to.y == state.positionRange.t) to.x += readDirX
		} else if(v) { // vertical
			val step: Float = getHeightOnScreen * ReaderWidget.ScrollPortion
			val stepToEdge: Float = getHeightOnScreen * ReaderWidget.ScrollToEdgePortion

			// In row order a vertical step resets x to the reading-start side going forward, or to
			// the end side going backward.
			to.x =
        if (verticalDir) state.position.x
        else if(forward) state.positionRange.left(rightToLeft)
				else state.positionRange.right(rightToLeft)
			to.y = state.position.y + dir * step

			if(!webtoons) {
				// Clamp X position to avoid jumping view effect.
        if(to.x != state.position.x) {
          state.clampToRange(to)
        }

				// positionFitRange is the page-only range, copied before the webtoon widening, so
				// this clamp keeps the target on the current page.
				to.y = MathFunc.clamp(to.y, state.positionFitRange.t, state.positionFitRange.b)
				if(forward && state.positionRange.b > to.y && state.positionRange.b - to.y < stepToEdge) to.y = state.positionRange.b
				else if(backward && state.positionRange.t < to.y && to.y - state.positionRange.t < stepToEdge) to.y= state.positionRange.t
			}

			// Quick check to skip page when at the edge.
			if(forward && to.y == state.positionRange.b && to.x == state.positionRange.right(rightToLeft)) to.y += 1
			else if(backward && to.y == state.positionRange.t && to.x == state.positionRange.left(rightToLeft)) to.y -= 1
		}

		state.moveTo(to, webtoons)
	}

	/**
	 * Over the overlay, drag direction is reversed and scaled up by the thumbnail's shrink: a
	 * lastScale of 0.25 gives -4.
	 */
	def dirScaleAt(x: Int, y: Int): Float = {
		// Reverse and scale the direction when the cursor is over the overlay.
		if(showOverlay && regionOverlayOver.isOver(x, y)) { -1f / regionOverlay.lastScale }
		else 1f
	}

	/**
	 * Moves exactly one page whatever the size of dir, and only in webtoon mode when
	 * pages.onPageChange accepts the index; going back lands at the bottom of the previous page.
	 */
	private def autoChangePage(pages: ReadingPages, dir: Int): Boolean = {
		val next = current + MathFunc.sign(dir)
		if(!webtoons || !pages.onPageChange(next)) return false
		setPageInternal(next)
		if(dir < 0) moveToBottom else moveToTop
		updatePage(0)
		true
	}

	/**
	 * Replays each stored property through onPropertyChanged; right-to-left comes last, so its
	 * moveToTop runs after the other settings apply.
	 */
	override def onConfigurationLoad(config: Configuration) {
		onPropertyChanged(TorvoNorView.PropertyReaderMode, config.getEnum[ViewMode.Value](TorvoNorView.PropertyReaderMode, ViewMode.values))
		onPropertyChanged(TorvoNorView.PropertyReaderZoom, config.getInt(TorvoNorView.PropertyReaderZoom))
		onPropertyChanged(TorvoNorView.PropertyReaderOverlay, config.getBool(TorvoNorView.PropertyReaderOverlay))
		onPropertyChanged(TorvoNorView.PropertyWebtoons, config.getBool(TorvoNorView.PropertyWebtoons))
		onPropertyChanged(TorvoNorView.PropertyDetectDoublePage, config.getBool(TorvoNorView.PropertyDetectDoublePage))
		onPropertyChanged(TorvoNorView.PropertyReaderRightToLeft, config.getBool(TorvoNorView.PropertyReaderRightToLeft))
	}

	override def onPropertyChanged(property: String, value: Any): Unit = property match {
		case TorvoNorView.PropertyReaderMode =>
			state.setViewMode(value.asInstanceOf[ViewMode.Value])
			// Refresh the page layout for the new mode.
			updatePage(0)
			state.clampToRange(state.position)
		case TorvoNorView.PropertyReaderZoom =>
			// Percent to factor; a value such as 5 gives 0.05, and require throws
			// IllegalArgumentException.
			zoom = value.asInstanceOf[Int] / 100.0f
			require(zoom > 0.1)
			// Makes updatePage snap the position to whole units once the state is idle.
			syncState = true
		case TorvoNorView.PropertyReaderOverlay =>
			showOverlay = value.asInstanceOf[Boolean]
		case TorvoNorView.PropertyWebtoons =>
			webtoons = value.asInstanceOf[Boolean]
			syncState = true
		case TorvoNorView.PropertyDetectDoublePage =>
			detectDoublePage = value.asInstanceOf[Boolean]
			state.resetDoublePage
		case TorvoNorView.PropertyReaderRightToLeft =>
			rightToLeft = value.asInstanceOf[Boolean]
			readDirX = if(rightToLeft) -1 else 1
			// Both overlays sit in the top corner opposite the reading start, offset inward by the
			// same distance; both take regionOverlay's location, so they stay stacked.
			val anchor = if(rightToLeft) Anchor.TopLeft else Anchor.TopRight
			if(regionOverlay != null) {
				regionOverlay.setLocationRefAnchor(anchor)
				regionOverlay.setLocationAnchor(anchor)
				regionOverlay.setLocation(-readDirX * MathFunc.abs(regionOverlay.getLocationX), regionOverlay.getLocationY)
			}
			if(regionOverlayOver != null) {
				regionOverlayOver.setLocationRefAnchor(anchor)
				regionOverlayOver.setLocationAnchor(anchor)
				regionOverlayOver.setLocation(-readDirX * MathFunc.abs(regionOverlay.getLocationX), regionOverlay.getLocationY)
			}
			moveToTop
		case _ =>
	}

	/**
	 * Statistics is set before setPageInternal, which reports the page to it; the view then resets
	 * and starts at the top of the page.
	 */
	def setPage(pages: ReadingPages, current: Int, statistics: ReadingStatistics): Unit = {
		this.pages = Some(pages)
		this.statistics = statistics
		setPageInternal(current)
		state.reset
		moveToTop
		regionOverlay.show
	}

	private def setPageInternal(currentPage: Int): Unit = {
		current = currentPage
		statistics.onPageReading(currentPage)
	}

	override def update(ui: UI, timePassedMs: Long) {
		super.update(ui, timePassedMs)
		updatePage(timePassedMs)
	}

	/**
	 * Returns true while the state is not idle. As long as the page is loaded, it resolves pending
	 * PageTransitions in a loop. A transition triggers a page change when the view is at an edge,
	 * or when the top or bottom is visible and the drag exceeds one unit vertically in that
	 * direction. On success the transition is replayed on the new page with its own time;
	 * otherwise the view bumps (outside webtoon mode) or goes idle.
	 */
	private def updateAction(pages: ReadingPages, timePassedMs: Long): Boolean = {
		state.action = state.action.update(timePassedMs)
		// Handle pending page transitions within the same frame.
		while(state.loading == false && state.action.isInstanceOf[PageTransition]) {
			val transition = state.action.asInstanceOf[PageTransition]

			val vertical = MathFunc.abs(transition.distance.y) > MathFunc.abs(transition.distance.x)
			val isBounds = atBounds(transition.dir)
			val isBot = isBottomVisible && transition.dir > 0 && transition.distance.y > 1
			val isTop = isTopVisible && transition.dir < 0 && transition.distance.y < -1

			if(isBounds || isBot || isTop) {
				if(autoChangePage(pages, transition.dir)) {
					// When the top or bottom, rather than a corner, triggered the change, keeps
					// the transition's x instead of the corner chosen by moveToTop or
					// moveToBottom.
					if(!isBounds && (isBot || isTop)) state.jumpTo(transition.x, state.position.y)
					state.move(transition.distance, webtoons)
					state.action = state.action.update(transition.timeMs)
				} else if(!webtoons) {
					state.smallBump(transition.dir, vertical)
				} else state.idle
			} else state.idle
		}
    !state.isIdle
	}

	private def updatePage(timePassedMs: Long) {
    pages foreach { pages =>
      // Sync the state after a mode or zoom change.
      if(syncState && state.isIdle) state.jumpTo(state.position.x.toInt, state.position.y.toInt)

      val active = updateAction(pages, timePassedMs)

      pages.setActive(current, active = true)
      updatePreload(pages)

      val page = pages.at(current)
      // Loading holds when there is no texture or it is not loaded yet, and it stops the
      // transition loop in updateAction.
      state.loading = !page.exists(_.isLoaded)

      page foreach { curTex =>
        val width = getWidthOnScreen
        val height = getHeightOnScreen
        val texWidth = (curTex.width * zoom).toInt
        val texHeight = (curTex.height * zoom).toInt

        statistics.onPageSize(current, curTex.width, curTex.height)

        regionOverlay.adjustSize(texWidth, texHeight)
        regionOverlayOver.setSize(regionOverlay.getWidth, regionOverlay.getHeight)
        // Order matters: size first, then origin and range from that size, then the position
        // offset, then the overlay, which reads the offset area.
        computeSize(texWidth, texHeight, width, height)
        computeOriginAndRange(width, height)

        applyMove(width, height)

        updateOverlay(width, height)

        // A request to show the overlay stays pending while the page loads and fires once it is
        // loaded.
        resetOverlay |= showOverlay && active
        if(resetOverlay && !state.loading) {
          regionOverlay.show
          resetOverlay = false
        }

        if(webtoons) {
          // Empty screen space above and below the page (y grows upward), used to decide how many
          // neighbours to activate.
          val hAbove = getHeightOnScreen - (area.y + area.height)
          val hBelow = area.y

          updateWebtoon(pages, hAbove, -1)
          updateWebtoon(pages, hBelow,  1)
        }
      }
    }
	}

	private def updatePreload(pages: ReadingPages): Unit = {
		// The next page preloads once the end is visible, and the previous page once the start is;
		// on Android a fully visible page preloads only the next.
		if(atEnd) pages.setPreload(current + 1, preload = true)
		if(atStart && (!GLc.android || !atEnd)) pages.setPreload(current - 1, preload = true)
	}

	/**
	 * Example: 500 units to fill with neighbours 300 tall activates two pages (500 to 200 to
	 * -100). A missing page ends the walk, and a height of zero or less activates none.
	 */
	private def updateWebtoon(pages: ReadingPages, availableHeight: Int, dir: Int): Unit = {
		var offset = 1
		var h = availableHeight
		// Activate neighbouring pages until the available height is filled.
		while(h > 0) {
			val index = current + dir * offset
			offset += 1
			pages.setActive(index, active = true)
			pages.at(index) match {
				case Some(tex) =>
          h -= (tex.height * zoom).toInt
				case None =>
          h = 0
			}
		}
	}
	private[this] var syncState = false
	private[this] var detectDoublePage = false

	/**
	 * Decides the double-page flag only until the state marks it initialized; it needs the
	 * statistics that setPage supplies.
	 */
	private def updateDoublePage: Unit = {
		if (!state.isDoublePageInitialized) {
			state.doublePage = detectDoublePage && statistics.isDoublePage(current)
		}
	}

	override def renderGL(ui: UI) {
    pages foreach { pages =>
      val yAbove = area.y + area.height
      val yBelow = area.y

      // Above the page, neighbours are drawn upward from its top edge; below it, downward from its
      // bottom edge, each into the space left on that side.
      renderPage(ui, pages, yAbove, getHeightOnScreen - yAbove, -1, -1)
      renderPage(ui, pages, yBelow, yBelow, 1, 1)

      val curTex = pages.at(current)

      regionOverlay.texture = curTex

      curTex.withFilter(_.isLoaded) foreach { curTex =>
        curTex.render(ui, area)

        // Children, including both overlays, are drawn only when the overlay is enabled and the
        // page is loaded.
        if(showOverlay)
          super.renderGL(ui)
      }
    }
	}

	@annotation.tailrec
	private def renderPage(ui: UI, pages: ReadingPages, y: Int, space: Int, offset: Int, dir: Int) {
		// Stops at an inactive index or an unloaded texture; an index without a texture is skipped
		// without using space. Each neighbour is centred on the current page: area.x 100 and width
		// 600 with a neighbour 800 wide give x 0.
		val index = current + offset

		if(!pages.isActive(index)) return
		val (nextY, nextSpace) = pages.at(index) map { texture =>
			val texW = (texture.width * zoom).toInt
			val texH = (texture.height * zoom).toInt

			if(texture.isLoaded) {
				areaOther.x = area.x - (texW - area.width) / 2
				val nextY = if(dir == 1) {
					areaOther.y = y - texH
					areaOther.y
				} else {
					areaOther.y = y
					y + texH
				}
				areaOther.setSize(texW, texH)
				texture.render(ui, areaOther)

				(nextY, space - texH)
			} else (0, 0)
		} getOrElse ((y, space))

		if(nextSpace > 0) renderPage(ui, pages, nextY, nextSpace, offset + dir, dir)
	}

	/**
	 * Example on an 800x600 screen: a 1000x1500 page has ratio 0.67, and 600*0.67=400 < 800, so
	 * FillHeight gives 400x600. A 1600x900 page fails that test and becomes FillWidth at 800x450.
	 */
	private def computeSize(texWidth: Int, texHeight: Int, width: Int, height: Int) {
		val texRatio = texWidth.toFloat / texHeight.toFloat
		val mode = state.viewMode match {
			case ViewMode.FitScreen if height * texRatio < width => ViewMode.FillHeight
			case ViewMode.FitScreen => ViewMode.FillWidth
			case m => m
		}
		(mode: @unchecked) match {
			case ViewMode.FillWidth =>
				updateDoublePage
        // A double page in FillWidth is two screens wide, so each half fills the screen width.
        if(state.doublePage) area.setSize(2 * width, (2 * width / texRatio).toInt)
        else area.setSize(width, (width / texRatio).toInt)
			case ViewMode.FillHeight =>
				state.resetDoublePage
        area.setSize((height * texRatio).toInt, height)
			case ViewMode.FullSize =>
				updateDoublePage
				area.setSize(texWidth, texHeight)
			case ViewMode.FitScreen =>
				throw new IllegalStateException
		}
	}

	/**
	 * A page narrower than the screen is centred with a zero range; otherwise the range runs from
	 * 0 to minus the overflow. Example: width 800 and area 1200 give r -400 and x 0; a FullSize
	 * double page 1600 wide gives r -800. Vertically, t is 0 and b is the overflow, and area.y
	 * starts at minus the overflow, which puts the page top at the screen top.
	 */
	private def computeOriginAndRange(width: Int, height: Int) {
		val doublePage = state.doublePage && state.viewMode == ViewMode.FullSize

		area.x =
			if(width > area.width) {
				val space = (width - area.width) / 2

				state.positionRange.l = 0
				state.positionRange.r = 0

				space
			} else if(doublePage) {
				val halfWidth = area.width / 2
				val space = (width - halfWidth) / 2

				state.positionRange.l = 0
				state.positionRange.r = -halfWidth

				space
			} else {
				val space = area.width - width

				state.positionRange.l = 0
				state.positionRange.r = -space

				0
			}

		area.y =
			if(height > area.height) {
				val space = (height - area.height) / 2

				state.positionRange.t = 0
				state.positionRange.b = 0

				space
			} else {
				val space = area.height - height

				state.positionRange.t = 0
				state.positionRange.b = space

				-space
			}

		state.positionFitRange.set(state.positionRange)

		// In webtoon mode the range reaches up to a screen height into existing neighbours, so
		// movement can carry past this page's edges.
		if(webtoons) pages foreach { pages =>
			val extra = if(area.height < height) height - area.y else height
			if(pages.exists(current - 1))
				state.positionRange.t -= extra
			if(pages.exists(current + 1))
				state.positionRange.b += extra
			else if(pages.exists(current - 1))
				state.positionRange.b += MathFunc.max(height - area.y - area.height, 0)
		}
	}

	private def applyMove(width: Int, height: Int) {
		area.x = area.x + state.position.x.toInt
		area.y = area.y + state.position.y.toInt
	}

	private def updateOverlay(width: Int, height: Int) {
		// Update overlay.
		regionOverlay.textureArea.set(0, 0, area.width, area.height)
		// View rectangle in texture coordinates: the negated page offset with the screen size, cut
		// to the texture.
		regionOverlay.viewArea.set(-area.x, -area.y, width, height)
		regionOverlay.viewArea.intersection(regionOverlay.textureArea)
	}

	def autoInit: Unit = {
		regionOverlay = find("reader-pageOverlay")
		regionOverlayOver = find("reader-pageOverlayOver")

		// While the pointer is over the overlay area, the overlay's fader is detached, and leaving
		// attaches it again; both cases restart the fader.
		regionOverlayOver.addMouseFocusListener(new FocusListener {
			override def focusGained(e: FocusEvent) {
				regionOverlay.removeAnimator(regionOverlay.fader)
				regionOverlay.fader.restart(regionOverlay)
			}
			override def focusLost(e: FocusEvent) {
				regionOverlay.addAnimator(regionOverlay.fader)
				regionOverlay.fader.restart(regionOverlay)
			}
		})
	}
}

private object ReaderWidget {
	/**
	 * Fractions of the screen size: the scroll step and the distance under which a step snaps to
	 * the page edge.
	 */
	val ScrollPortion = 0.5f
	val ScrollToEdgePortion = 0.15f
	val OverlaySize = UI.scale(196)
	val WebtoonsOffset = UI.scale(0)
}

/**
 * Thumbnail of the current page with a border around the visible region; ReaderWidget.dirScaleAt
 * reads back its scale.
 */
final class ViewRegionOverlay extends Widget {
	val textureArea = new Area
	val viewArea = new Area
	var lastScale: Float = 1.0f
	private var _texture: Option[GenericTexture] = None
	val fader = new Fader(350, 850)

	addAnimator(fader)

	override def renderGL(ui: UI) {
		for (texture <- _texture) {
			val v: Viewport = getViewport
			texture.render(ui, v)
			// Thumbnail pixels per texture unit, stored in lastScale; the border uses it to map
			// viewArea onto the thumbnail, with width and height rounded up.
			val scale: Float = v.width.toFloat / textureArea.width.toFloat
			lastScale = scale
			val borderSprite: Sprite = ui.getTheme.getSprite(UiStyle.SpriteBorder)
			ui.getSpriteRenderer.renderSprite(
				v.x + (viewArea.x * scale).toInt,
				v.y + (viewArea.y * scale).toInt,
				Math.ceil((viewArea.width * scale)).toInt,
				Math.ceil((viewArea.height * scale)).toInt,
				borderSprite,
				1.0f
			)
		}
	}

	/**
	 * Fits the longer side to OverlaySize: if that were 196, a 1000x1500 page would give 130x196.
	 */
	def adjustSize(w: Int, h: Int) {
		val size: Int = ReaderWidget.OverlaySize
		val ratio: Float = w.toFloat / h.toFloat
		if(ratio > 1)
			setSize(size, (size / ratio).toInt)
		else
			setSize((ratio * size).toInt, size)
	}

	def show: Unit = {
		fader.restart(this)
	}

	def texture: Option[GenericTexture] = _texture

	def texture_=(texture: Option[GenericTexture]): Unit = {
		_texture = texture
	}
}
