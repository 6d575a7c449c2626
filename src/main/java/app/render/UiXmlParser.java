/*
 * Builds a theme's fonts, sprites and sprite styles from a stream of tags and registers each one
 * on the theme held by an internal UI. A theme tag sets a base path, and sprite tags that follow
 * it resolve their URLs against that path. A style tag opens a new SpriteStyle, optionally seeded
 * with the entries of an earlier style, and each later field tag adds an entry to it. parseEnd
 * closes that open style, and any other tag is accepted without effect.
 */
package app.render;

import com.ixledex.font.IFont;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Insets;

/**
 * A parser for the theme xml format. It reads the font, sprite and style
 * definitions of a theme and registers them with that theme.
 * 
 */
public final class UiXmlParser implements ITagParser
{
    /** the base path from which the sprites are loaded */
    private String basePath = null;
    /** the ui whose theme and assets are used */
    private UI ui;
    /** the sprite style currently being built, or null */
    private SpriteStyle currentStyle;

    /**
     * Instantiates a new theme parser.
     * @param assets the assets
     * @param theme the theme
     */
    public UiXmlParser(AssetManager assets, Theme theme)
    {
        // The UI only bundles the theme and the assets; registrations go through ui.getTheme() and
        // textures come from ui.getAssets().
        this.ui = new UI(theme, assets);
    }

    @Override
    public final Class[] getAttributeClasses()
    {
        // Attribute names are resolved against ThemeAttribute only.
        return new Class[] {UiIO.ThemeAttribute.class};
    }

    @Override
    public final void parseEnd()
    {
        // Dropping the open style keeps field tags from a later parse from appending to it.
        this.currentStyle = null;
    }

    @Override
    public final void parseTag(Enum e, TagAttributes a)
    {
        // The cast assumes the enum came from getTag below.
        UiIO.ThemeTag t = (UiIO.ThemeTag) e;
        
        switch(t)
        {
            case theme:
                // Until a theme tag sets it, basePath stays null and sprite URLs are used exactly
                // as written.
                this.basePath = a.getAttribValue(UiIO.ThemeAttribute.spritePath);
                break;
            case font:
                String id = a.getAttribValue(UiIO.ThemeAttribute.name);
                // The class name goes through expandLegacyName and is then handed to instantiate
                // with the UI and the path.
                String type = UiTagParser.expandLegacyName(a.getAttribValue(UiIO.ThemeAttribute.classId));
                String path = a.getAttribValue(UiIO.ThemeAttribute.value);
                String size = a.getAttribValue(UiIO.ThemeAttribute.size);
                
                IFont font = null;
                // Without a class attribute no font is built, and null is registered under the id;
                // a size applies only to a built font.
                if(type != null)
                {
                    font = (IFont) UiTagParser.instantiate(type, this.ui, path);
                    if(size != null)
                     {
                         font.setFontSize(ParserUtils.parseInt(size));
                     }
                }
                this.ui.getTheme().addFont(id, font);
                break;
           
            case sprite:
                id = a.getAttribValue(UiIO.ThemeAttribute.name);
                String url = a.getAttribValue(UiIO.ThemeAttribute.url);
                size = a.getAttribValue(UiIO.ThemeAttribute.size);
                String area = a.getAttribValue(UiIO.ThemeAttribute.area);
                String s9 = a.getAttribValue(UiIO.ThemeAttribute.scale9);
                
                if(this.basePath != null)
                {
                    // The combined path is also the key for the texture lookup below.
                    url = (new Stream(this.basePath, url)).getPath();
                }
                Vec2i sizeV = null;
                
                // Width and height stay -1 without a size attribute; a parsed size (32, 16) gives
                // w=32, h=16.
                int w = -1;
                int h = -1;
                if(size != null)
                {
                    sizeV = ParserUtils.parseVec2i(size);
                    w = sizeV.x;
                    h = sizeV.y;
                }
                
                Vec4 areaV = null;
                // The area defaults to corners (0,0) and (1,1); a parsed vector's x, y, z, w
                // become x1, y1, x2, y2.
                float x1 = 0;
                float y1 = 0;
                float x2 = 1;
                float y2 = 1;
                if(area != null)
                {
                    areaV = ParserUtils.parseVec4(area);
                    x1 = areaV.x;
                    y1 = areaV.y;
                    x2 = areaV.z;
                    y2 = areaV.w;
                }
                
                // The insets keep their defaults unless scale9 gives four ints, which are set in
                // x, y, z, w order.
                Insets i9 = new Insets();
                if(s9 != null)
                {
                    Vec4i i9v = ParserUtils.parseVec4i(s9);
                    i9.set(i9v.x, i9v.y, i9v.z, i9v.w);
                } 
                Sprite sprite = new Sprite(this.ui.getAssets().textures.get(url), w, h,
                    x1, y1, x2, y2, i9);
                this.ui.getTheme().addSprite(id, sprite);
                break;
            case style:
                id = a.getAttribValue(UiIO.ThemeAttribute.name);
                String copy = a.getAttribValue(UiIO.ThemeAttribute.with);
                // The base named by "with" must already be registered, so it has to appear
                // earlier; a missing base or a non-SpriteStyle base is skipped, leaving the new
                // style empty.
                this.currentStyle = new SpriteStyle(id);
                if(copy != null)
                {
                    Style styleObj = this.ui.getTheme().getStyle(copy);
                    if(styleObj != null && styleObj instanceof SpriteStyle)
                    {
                        SpriteStyle copyStyle = (SpriteStyle) styleObj;
                        this.currentStyle.entries.addAll(copyStyle.entries);
                    }
                }
                // The style is registered before its fields arrive, and later field tags add to
                // this same object.
                this.ui.getTheme().addStyle(this.currentStyle);
                break;
            case field:
                // Just fails if there is no current style
                String widget = a.getAttribValue(UiIO.ThemeAttribute.name);
                String field = a.getAttribValue(UiIO.ThemeAttribute.value);
                String spr = a.getAttribValue(UiIO.ThemeAttribute.sprite);
                // Entries append after any copied from a base, with no duplicate check.
                this.currentStyle.entries.add(new SpriteStyle.StyleEntry(widget, field, spr));
                break;
            // These tags are recognised but add nothing to the theme.
            case popup:
            case menupopup:
            case tooltip:
            case layout:
            case constraint:
            default:
                break;
        }
        return;
    }

    /**
     * End tags carry nothing for a theme.
     */
    @Override
    public final void parseTagEnd(Enum t, TagAttributes a)
    {}


    @Override
    public final Enum getTag(String t)
    {
        // The name is looked up with ThemeTag.fromName.
        return UiIO.ThemeTag.fromName(t);
    }

    /**
     * Tag contents are not used for a theme.
     */
    @Override
    public final void parseTagContains(Enum t, TagContains c)
    {}
}
