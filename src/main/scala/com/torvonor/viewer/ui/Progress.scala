package com.torvonor.viewer.ui

import com.ixledex.font.Anchor
import com.ixledex.math.Color4
import com.ixledex.ui.UI
import com.ixledex.ui.widget.{GridLayout, Panel, Widget}

/** @param active
  * If true, a partial progress will be rendered.
  *                If false, 100% of the bar will be rendered.
  * @param progressColor
  * Color of the progress bar.
  */
final case class ProgressState(active: Boolean, progressColor: Color4)

/** A horizontal progress bar. */
final class Progress extends Panel {
    private var state = ProgressState(false, Color4.white)
    val progress = new Widget()
    progress.setInsets(0, 0, 0, 0)
    progress.getConstraint.setAnchor(Anchor.Left).setWeightY(1).setFillHeight(true)
    setLayout(new GridLayout())
    setInsets(0, 0, 0, 0)
    add(progress)
    setName("progressContainer")
    progress.setName("progress")

    /** Animates the progress bar. */
    override def update(ui: UI, timePassedMS: Long): Unit = {
        // Width changes only while the bar and its ancestors are visible.
        if (isVisibleHerited) {
            val totalW: Int = getWidthOnScreen
            if (state.active) {
                // Share of the full width to add for this frame. Example: 150 ms / 1500 ms = 0.1,
                // so a 300 px bar grows by 30 px.
                val d: Float = (timePassedMS.asInstanceOf[Double] / Progress.ProgressDuration).asInstanceOf[Float]
                // Modulo wraps the bar back to the left edge once it would exceed the full width.
                val w: Int = if (totalW > 0) (progress.getWidthOnScreen + (totalW * d)).asInstanceOf[Int] % totalW else 0
                progress.setSize(w, -1)
            }
            else
                // Inactive means a full bar, reapplied every frame so it follows resizes.
                progress.setSize(totalW, -1)

        }
        super.update(ui, timePassedMS)
    }

    /** Sets the progress state to a specific progress and color. */
    def setProgressState(progressState: ProgressState): Unit = {
        this.state = progressState
        // The color applies at once; active is only read in update.
        progress.setBackgroundColor(state.progressColor)
    }

    /** The progress state as it was set the last time. */
    def getProgressState: ProgressState =
        state
}


object Progress {
    private val ProgressDuration = 1500
}
