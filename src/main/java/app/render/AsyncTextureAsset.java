/*
 * Wraps a texture read as an asynchronous asset: the texture's name and a load task go to the
 * asset base. The task installs the manager's parser context and reads the texture through the
 * manager's reader and texture finder with the given parameters. It yields the texture on success
 * or null when the read reports failure.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncAsset;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;

public final
class AsyncTextureAsset extends AsyncAsset
{
  public
  AsyncTextureAsset(final AssetManager manager, final Texture texture, final TextureParam param)
  {
    super(texture.name, new TextureLoadTask(manager, texture, param));
  }

  /**
   * Does nothing with the loaded result.
   */
  @Override
  protected final void notifyLoad(final Object obj)
  {
  }

  @Override
  public final String toString()
  {
    return "async-texture:" + getID();
  }

  static final
  class TextureLoadTask extends Task
  {
    private final AssetManager manager;
    private final Texture texture;
    private final TextureParam param;

    TextureLoadTask(final AssetManager manager, final Texture texture, final TextureParam param)
    {
      this.manager = manager;
      this.texture = texture;
      this.param = param;
      setPriority(-1);
    }

    private
    Texture loadTexture() throws Throwable
    {
      // The context is set only for the read and reset to null in finally, so it is cleared even
      // when the read throws.
      ParserUtils.setContext(manager.context);

      try
      {
        return manager.textures.read(manager.getTextureFinder(), texture, param) ? texture : null;
      }
      finally
      {
        ParserUtils.setContext(null);
      }
    }

    @Override
    public final Object process() throws Throwable
    {
      return loadTexture();
    }

    @Override
    public final int hashCode()
    {
      return texture.name.hashCode();
    }

    /**
     * Two tasks are equal when their textures share a name, whatever their manager or parameters;
     * this agrees with hashCode.
     */
    @Override
    public final boolean equals(final Object o)
    {
      if (this == o)
        return true;

      if (null == o || getClass() != o.getClass())
        return false;

      final TextureLoadTask other = (TextureLoadTask) o;

      return texture.name.equals(other.texture.name);
    }
  }
}
