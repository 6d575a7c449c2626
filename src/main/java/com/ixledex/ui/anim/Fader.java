package com.ixledex.ui.anim;

import com.ixledex.math.MathFunc;
import com.ixledex.ui.widget.Widget;

/**
 * From restart, keeps the widget opaque for showMs, then fades it out over fadeMs and hides it.
 * Inverted, it fades the widget in over fadeMs and leaves it shown. It then idles until the next
 * restart.
 */
public class Fader implements WidgetAnimator<Widget> {
	private final int showMs;
	private final int fadeMs;
	private long time;
	private boolean running;
	private boolean invert;

	public Fader(final int showMs, final int fadeMs) {
		this.showMs = showMs;
		this.fadeMs = fadeMs;
	}

	public void restart(final Widget widget) {
		this.time = 0;
		this.running = true;
		widget.setOpacity(this.invert ? 0 : 1);
		widget.setVisible(true);
	}

	@Override
	public void update(final Widget widget, final long timePassedMs) {
		if (!this.running) {
			return;
		}
		this.time += timePassedMs;
		if (this.invert) {
			final float f = this.fadeMs <= 0 ? 1 : MathFunc.min(1f, (float) this.time / this.fadeMs);
			widget.setOpacity(f);
			this.running = f < 1;
			return;
		}
		final long fading = this.time - this.showMs;
		if (fading < 0) {
			widget.setOpacity(1);
		}
		else if (fading < this.fadeMs) {
			widget.setOpacity(1 - (float) fading / this.fadeMs);
		}
		else {
			// Hidden at full opacity, so a later setVisible(true) shows it whole.
			this.running = false;
			widget.setVisible(false);
			widget.setOpacity(1);
		}
	}

	public void setInvert(final boolean invert) {
		this.invert = invert;
	}

	public boolean isInvert() {
		return this.invert;
	}
}
