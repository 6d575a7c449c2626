/*
 * Turns mouse button, motion and wheel events into touch-style gestures sent to abstract
 * callbacks: tap, double tap, wheel step, drag and one-axis swipe. A left press records the start
 * time, position and drag direction. Later drags and the release are measured against that start
 * by detect. The start is cleared on release or on a press of another button, so motion is ignored
 * until the next left press.
 */
package com.torvonor.viewer.reader

import com.ixledex.io.event.{MouseEvent, MouseListener, MouseMotionListener, MouseWheelEvent, MouseWheelListener}
import com.ixledex.math.{MathFunc, Point}
import com.ixledex.ui.UI
import com.torvonor.viewer.ui.SingleClickAction

object GestureDetector {
	val SwipeDistMin = 30 // minimum swipe distance (screen pixels)
	val SwipeDistMax = 350 // maximum swipe distance
	val SwipeTimeMax = 0.2f // maximum swipe time (sec)
	val SwipeSpeed = 400.0f // minimum swipe speed (screen pixels / sec)
}

abstract class GestureDetector
	extends MouseListener with MouseMotionListener with MouseWheelListener {
	
	val singleClickAction = new SingleClickAction
	
	private val pixelSize = UI.scale(1)
	
	private var startTime = 0L
	private var startPos: Point = null
	/**
	 * Drag multiplier taken from dirScale at press time and kept for the whole gesture; a negative
	 * value would invert drag deltas.
	 */
	private var eventDir = 1.0f
	
	private case class Mouvement(dxStart: Int, dyStart: Int, dStart: Float,
	                             inSwipeDetection: Boolean, inSwipe: Boolean, swipeDistMin: Int)
	
	def dirScale(e: MouseEvent): Float = 1.0f
	
	/**
	 * Last position given to doDrag, so each onDrag reports only the movement since the previous
	 * call, not since the press.
	 */
	private val curPos = new Point()
	private var hasFocus = false
	
	override def mouseClicked(e: MouseEvent): Boolean = {
		if (e.getButton == 1) {
			singleClickAction.onEvent(e)
			if (e.getClickCount >= 2) onDoubleTouch
			else onTouch
			true
		} else false
	}
	
	override def mousePressed(e: MouseEvent): Boolean = {
		if (e.getButton == 1) {
			startTime = e.getWhen
			startPos = e.getPoint
			eventDir = dirScale(e)
			curPos.set(startPos)
			true
		} else {
			startPos = null
			false
		}
	}
	
	override def mouseReleased(e: MouseEvent): Boolean = {
		if (startPos == null) {
			startPos = null
			return false
		}
		
		val mvt = detect(e)
		startPos = null
		
		// Example with pixel size 1: press at (100,100), release 0.1 s later at (160,120), giving
		// a distance of about 63 and a speed of about 632 px/s, so it is a swipe. |60| beats both
		// |20| and 30, so an X swipe runs. A slower release ends with one last drag instead.
		if (mvt.inSwipe) {
			if (MathFunc.abs(mvt.dxStart) > MathFunc.abs(mvt.dyStart) && MathFunc.abs(mvt.dxStart) > mvt.swipeDistMin)
				doSwipeX(e)
			else if (MathFunc.abs(mvt.dyStart) > mvt.swipeDistMin)
				doSwipeY(e)
		} else doDrag(e)
		true
	}
	
	override def mouseDragged(e: MouseEvent): Boolean = {
		if (startPos == null)
			return false
		val mvt = detect(e)
		// While the pointer stays within SwipeDistMin for up to SwipeTimeMax, drags are held back
		// so a possible swipe does not also scroll. Past that window, every move drags.
		if (!mvt.inSwipeDetection && !mvt.inSwipe) {
			doDrag(e)
			true
		} else false
	}
	
	override def mouseWheelMoved(e: MouseWheelEvent): Boolean = {
		val ctrl = e.isControlDown // CTRL doubles the wheel step
		// With Ctrl, a rotation of -3 gives -2; without it, -1.
		val dir = MathFunc.sign(e.getWheelRotation) * (if (ctrl) 2 else 1)
		onWheel(dir)
		true
	}
	
	override def mouseEntered(e: MouseEvent): Unit = {
		hasFocus = true
	}
	
	override def mouseExited(e: MouseEvent): Unit = {
		hasFocus = false
	}
	
	override def mouseMoved(e: MouseEvent): Boolean = false
	
	private def detect(e: MouseEvent) = {
		import GestureDetector._
		
		val dt = ((e.getWhen - startTime) / 1000.0).toFloat
		val dxStart = e.getX - startPos.getX
		val dyStart = e.getY - startPos.getY
		val dStart = MathFunc.sqrt(dxStart * dxStart + dyStart * dyStart)
		val swipeSpeed = dStart / dt // speed (screen pixels / second)
		val inSwipeSpeed = swipeSpeed >= SwipeSpeed * pixelSize
		val inSwipeRange = dStart <= SwipeDistMax
		val inSwipeDetection = dt <= SwipeTimeMax && dStart <= SwipeDistMin
		Mouvement(dxStart, dyStart, dStart, inSwipeDetection, inSwipeSpeed && inSwipeRange, SwipeDistMin * pixelSize)
	}
	
	private def doSwipeX(e: MouseEvent): Unit = {
		val dx = e.getX - curPos.getX
		val dir = -MathFunc.sign(dx)
		onSwipeX(dir)
	}
	
	private def doSwipeY(e: MouseEvent): Unit = {
		val dx = e.getY - curPos.getY
		val dir = MathFunc.sign(dx)
		onSwipeY(dir)
	}
	
	def doDrag(e: MouseEvent): Unit = {
		// The raw delta is divided by the pixel size and multiplied by UI.SCALE, then rounded to
		// whole units for onDrag.
		val dx = eventDir * (e.getX - curPos.getX) / pixelSize
		val dy = eventDir * (e.getY - curPos.getY) / pixelSize
		curPos.set(e.getX, e.getY)
		onDrag(Math.round(dx * UI.SCALE), Math.round(dy * UI.SCALE))
	}
	
	def onTouch: Unit
	def onDoubleTouch: Unit
	def onWheel(dir: Int): Unit
	
	def onDrag(dx: Int, dy: Int): Unit
	def onSwipeX(dir: Int): Unit
	def onSwipeY(dir: Int): Unit
}
