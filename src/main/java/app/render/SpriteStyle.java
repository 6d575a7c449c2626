/*
 * Styles a widget by applying named property entries in list order. An entry with a sprite name
 * sets that property to the sprite looked up in the UI theme. An entry without one passes its
 * region string to UiTagParser's generic property setter.
 */
package app.render;

import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

final class SpriteStyle extends Style {
    protected final Array<StyleEntry> entries = new Array<>();

    SpriteStyle(String name) {
        super(name);
    }

    @Override
    public final void apply(UI ui, Widget widget) {
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            StyleEntry entry = entries.get(i);
            if (entry.spriteName != null) {
                Sprite sprite = ui.getTheme().getSprite(entry.spriteName);
                UiTagParser.invokeSetter(widget, entry.name, sprite);
            } else {
                // Reached only when spriteName is null, so region is used only in this case.
                UiTagParser.setProperty(widget, entry.name, entry.region, ui);
            }
        }

    }

    static final class StyleEntry {
        final String name;
        final String region;
        final String spriteName;

        StyleEntry(String name, String region, String spriteName) {
            this.name = name;
            this.region = region;
            this.spriteName = spriteName;
        }
    }
}
