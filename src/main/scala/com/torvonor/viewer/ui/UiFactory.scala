package com.torvonor.viewer.ui

import com.ixledex.ui.{Theme, UI}

/** Provides a base set for {@link com.ixledex.ui.UI}. */
object UiFactory {
    /** Creates a new UI with default theme. */
    def create: UI = new UI(new Theme(), UI.createAssets())
}
