/*
 * Turns images into UI sprites backed by textures this manager tracks, and later frees them.
 * create keys each texture by this manager's and the image's hash codes and queues its upload.
 * unreferenceAll releases every owned texture down to zero references. After that,
 * unloadUnreferenced queues their unload and forgets them.
 */
package com.torvonor.viewer.ui

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import com.ixledex.opengl.IGL
import com.ixledex.texture.{ITexture, Texture}
import com.ixledex.ui.widget.Insets
import com.ixledex.ui.{Sprite, UI}

import scala.collection.JavaConversions._

final class ImageManager(ui: UI) {
  private val textures = ui.getAssets.textures
  private val ownedTextures = Collections.newSetFromMap(new ConcurrentHashMap[Texture, java.lang.Boolean]())

  def unreferenceAll {
    for (texture <- ownedTextures) {
      while (texture.getRefCount > 0) {
        texture.release
      }
    }
  }

  def unloadUnreferenced(gl: IGL) {
    // The set is backed by a ConcurrentHashMap, so removing entries during this loop does not
    // throw.
    for (texture <- ownedTextures if ownedTextures.contains(texture) && texture.getRefCount == 0) {
      GLAsync.runInGLLoaderThread(gl)((gl: IGL) => textures.unload(gl, texture))
      ownedTextures.remove(texture)
    }
  }

  def create(image: ITexture): Sprite = {
    val texture = textures.get("/managed/" + this.## + "/" + image.##)
    texture.use
    ownedTextures.add(texture)
    GLAsync.runInGLLoaderThread(null)((gl: IGL) => textures.read(texture, Array(image), null))
    new Sprite(texture, image.getWidth, image.getHeight, new Insets)
  }
}
