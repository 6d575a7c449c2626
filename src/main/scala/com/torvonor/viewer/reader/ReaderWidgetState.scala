/*
 * Holds the reader's scroll position, its clamp bounds, view mode and double-page choice, plus the
 * animation currently driving the position. Animations are IWidgetAction objects forming a small
 * state machine: each update advances by elapsed milliseconds and returns the action to use next,
 * usually itself or IdleAction. Smooth moves and bumps write into the shared position vector
 * directly, so they must be given this state's position. Jumps clamp and stop any animation
 * immediately.
 */
package com.torvonor.viewer.reader

import com.ixledex.math.{MathFunc, Vec2}
import com.ixledex.ui.UI

//////////////////////////////////////////////////////////////////////////////////////////////////////

class Range {
  /**
   * In clampToRange, x is clamped with r and l and y with t and b.
   */
  var l, r, t, b = 0
  def set(r: Range): Unit = {
    l = r.l
    this.r = r.r
    t = r.t
    b = r.b
  }
  /**
   * With rightToLeft, left and right swap l and r.
   */
  def left(rightToLeft: Boolean): Int = if (rightToLeft) r else l
  def right(rightToLeft: Boolean): Int = if (rightToLeft) l else r
}

//////////////////////////////////////////////////////////////////////////////////////////////////////

final class ReaderWidgetState {
  import ReaderWidgetState._

  private[reader] var viewMode: ViewMode.Value = ViewMode.FullSize
  val position = new Vec2()
  val positionRange = new Range()
  val positionFitRange = new Range()
  private var _doublePage: Option[Boolean] = None
  private[reader] var loading = true
  private[reader] var action: IWidgetAction = IdleAction

  /**
   * Switching to a different mode cancels the running action; choosing the current mode keeps it.
   */
  def setViewMode(mode: ViewMode.Value): Unit = {
    if (viewMode != mode) {
      viewMode = mode
      idle
    }
  }

  def reset : Unit = {
    jumpTo(0, 0)
    resetDoublePage
    action = new StartAction()
  }

  /**
   * The position is truncated to Int before adding, so the fraction is dropped: x 10.7 with dx 5
   * lands on 15.
   */
  def jump(dx: Int, dy: Int): Unit = {
    jumpTo(position.x.toInt + dx, position.y.toInt + dy)
  }

  def jumpTo(x: Float, y: Float): Unit = {
    position.set(x, y)
    clampToRange(position)
    idle
  }

  def idle : Unit = {
    action = IdleAction
  }

  def move(d: Vec2, webtoons: Boolean): Unit = {
    moveTo(position.clone.add(d), webtoons)
  }

  /**
   * The action mutates position in place and gets both the clamped copy and the unclamped target,
   * whose difference shows when the move runs past the range edge.
   */
  def moveTo(to: Vec2, webtoons: Boolean): Unit = {
    action = new SmoothMoveAction(position, clampToRange(to.clone), to, ScrollSpeed, webtoons)
  }

  def bump(dir: Int, vertical: Boolean): Unit = {
    action = new BumpAction(position, vertical, dir * BumpAmount, BumpDuration)
  }

  def smallBump(dir: Int, vertical: Boolean): Unit = {
    action = new BumpAction(position, vertical, dir * SmallBumpAmount, BumpDuration)
  }

  def isInBump: Boolean = {
    action.isInstanceOf[BumpAction]
  }

  def isIdle: Boolean = {
    action == IdleAction
  }

  /**
   * Clamps v in place and returns it, so callers pass a clone when the original must survive.
   */
  def clampToRange(v: Vec2): Vec2 = {
    v.set(MathFunc.clamp(v.x, positionRange.r, positionRange.l), MathFunc.clamp(v.y, positionRange.t, positionRange.b))
  }

  def resetDoublePage: Unit  = {
    _doublePage = None
  }
  def isDoublePageInitialized: Boolean = _doublePage.isDefined

  def doublePage_=(doublePage: Boolean): Unit =  _doublePage = Some(doublePage)
  /**
   * Reads false while still uninitialized.
   */
  def doublePage = _doublePage == Some(true)
}

object ReaderWidgetState {
  val StartDuration = 2000
  val ScrollSpeed = 100
  val BumpDuration = 250
  val BumpAmount = UI.scale(80)
  val SmallBumpAmount = UI.scale(20)
  val PixelThreshold = UI.scale(1)
  /**
   * With these values MaxDuration is 250.
   */
  val MaxDuration = MathFunc.max(BumpDuration, ScrollSpeed)
}

////////////////////////////////////////////////////////////////////////////////

sealed trait IWidgetAction {
  def update(timeStepMs: Long): IWidgetAction
}

case object IdleAction extends IWidgetAction {
  override def update(timeStepMs: Long) = this
}

final class StartAction extends IWidgetAction {
  private var fromStart: Long = 0L
  override def update(timeStepMs: Long): IWidgetAction = {
    fromStart += timeStepMs
    // Strictly greater, so exactly 2000 ms still keeps StartAction.
    if (fromStart > ReaderWidgetState.StartDuration) IdleAction else this
  }
}

/**
 * Only carries transition data; its first update ends it.
 */
final class PageTransition(val dir: Int, val distance: Vec2, val x: Float, val timeMs: Long) extends IWidgetAction {
  override def update(timeStepMs: Long) = {
    IdleAction
  }
}

final class SmoothMoveAction(pos: Vec2, to: Vec2, target: Vec2, speed: Long, webtoons: Boolean) extends IWidgetAction {

  /**
   * Webtoons: an axis stopped at the clamp while the target lies beyond. Otherwise both axes sit
   * at the clamped point, since reaching the target is checked first.
   */
  private def isTransition(webtoons: Boolean): Boolean =
    if (webtoons) (pos.x == to.x && to.x != target.x) || (pos.y == to.y && to.y != target.y)
    else pos.x == to.x && pos.y == to.y

  /**
   * Picks the smaller magnitude, so a step never passes the clamped point.
   */
  private def minAbs(v1: Float, v2: Float) = if (MathFunc.abs(v1) > MathFunc.abs(v2)) v2 else v1

  override def update(timeStepMs: Long): IWidgetAction = {
    // Fraction of remaining distance covered this step: 16 ms at speed 100 gives 0.16, capped at
    // 1, so the move eases out.
    val delta = MathFunc.min((timeStepMs.toDouble / speed.toFloat).toFloat, 1)
    val dx = target.x - pos.x
    val dy = target.y - pos.y
    // prevent back and forth jiggle when diff becomes very small
    val incrX = minAbs(if (MathFunc.abs(dx) < ReaderWidgetState.PixelThreshold) dx else dx * delta, to.x - pos.x)
    val incrY = minAbs(if (MathFunc.abs(dy) < ReaderWidgetState.PixelThreshold) dy else dy * delta, to.y - pos.y)
    pos.x += incrX
    pos.y += incrY
    // at position
    if (pos.x == target.x && pos.y == target.y) {
      IdleAction
      // is page transition
    } else if (isTransition(webtoons)) {
      // Direction is -1 when the target lies above or to the right of the clamped point.
      val dir = if (target.y < to.y || target.x > to.x) -1 else 1
      val t1 = (speed.toDouble * incrX).toFloat / dx
      val t2 = (speed.toDouble * incrY).toFloat / dy
      val t = MathFunc.max(MathFunc.abs(t1), MathFunc.abs(t2)).asInstanceOf[Long]// TODO what about seamless and rightToLeft?
      new PageTransition(dir, target.clone.subtract(pos), pos.x, t)
    } else {
      this
    }
  }
}

final class BumpAction(pos: Vec2, vertical: Boolean, amount: Int, duration: Long) extends IWidgetAction {
  private val origin = pos.clone
  private var t = 0f
  override def update(timeStepMs: Long): IWidgetAction = {
    // Progress from 0 to 1; a 50 ms step with duration 250 adds 0.2, and the cap makes t exactly 1
    // at the end.
    t = MathFunc.min(t + (timeStepMs.toDouble / duration.toFloat).toFloat, 1)
    // first half moves away from the origin, second half moves back
    val at = (if (t < 0.5f) t else 1 - t) * amount
    if (vertical) pos.y = origin.y + at
    else pos.x = origin.x - at
    // idle if finished
    if (t == 1) IdleAction else this
  }
}
