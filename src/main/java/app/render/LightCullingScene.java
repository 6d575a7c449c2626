/*
 * Gathers, during a scene traversal, the visible renderable game objects and active lights for one
 * render pass. SceneVisitor visits each GameObject and wraps a renderable that is visible and
 * passes culling in a pooled RenderItem added to renderItems. It also adds visible, active lights
 * to the lights list that was handed to the renderer's options at construction. reset must run
 * between traversals to return items to the pool and empty the lights. LightComparator orders
 * lights using a distance map that callers fill.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.container.ILightContainer;
import com.ixledex.light.ILight;
import com.ixledex.light.LightType;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.util.IVisitor;
import com.ixledex.util.StackGarbager;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

import java.util.Comparator;
import java.util.HashMap;

public final class LightCullingScene {

  public boolean enabled;

  public final Array<RenderItem> renderItems = new Array<>(128);

  public final Lights<ILight> lights = new Lights<>();

  public View view;
  public RenderOptions renderOptions;
  final RenderOptions pickingOptions;

  public final Visibility visibility = new Visibility();

  final StackGarbager<RenderItem> itemPool = new StackGarbager<>(null);

  public final SceneVisitor sceneVisitor = new SceneVisitor();

  public final LightComparator lightComparator = new LightComparator();


  public LightCullingScene() {
    visibility.setFrustumCullingMaxDepth(0);
    enabled = true;

    // The renderer's options, which draw with the lights this scene gathers.
    renderOptions = IxleDex.get().getRenderer().renderOptions;
    renderOptions.setLights(lights);

    pickingOptions = new RenderOptions();
    pickingOptions.setPicking(true);
  }


  public final void reset() {
    // return all render items to the pool
    final Array<RenderItem> items = this.renderItems;
    while (!items.isEmpty()) release(items.removeLast());

    // Lights are emptied too, so the next traversal starts with neither items nor lights.
    lights.removeAll();
  }

  final void release(final RenderItem item) {
    // Clearing renderable and the item's lights before pooling keeps a pooled item from holding
    // scene references.
    item.renderable = null;
    item.lights.removeAll();
    itemPool.free(item);
  }


  final class SceneVisitor implements IVisitor {

    private LightCullingScene owner;

    private final Array<?> components;


    private SceneVisitor() {
      owner = LightCullingScene.this;
      components = new Array<>();
    }


    @Override
    public final boolean visit(final Object object_) {

      final LightCullingScene s = owner;

      final GameObject object = (GameObject) object_;
      final boolean nodeVisible = object.isNodeVisible();
      // Hidden nodes return false at once; nodes that are visible but not ready return true yet
      // add neither an item nor lights.
      if (!nodeVisible || !object.isReady()) return nodeVisible;

      final RenderableComponent renderComp = object.renderable;
      if (renderComp != null) {
        final ICullableNode node = renderComp.getRenderable();
        if (node.isVisible()) { // testing visibility flag

          // The pool yields null when empty, so a new item is made; its worldBuffer and tmpMatrix
          // serve as matrix outputs each time it is reused.
          RenderItem item = s.itemPool.alloc();
          if (item == null) item = new RenderItem();

          final Mat4x4 worldMatrix = object.getWorldMatrix(item.worldBuffer);
          final Mat4x4 modelMatrix = node.getMatrix(item.tmpMatrix);

          item.renderable = node;
          item.worldMatrix = worldMatrix;
          item.modelMatrix = modelMatrix;
          // With a world matrix present, modelMatrix is replaced by the result of
          // tmpMatrix.multiply with it; otherwise it stays as the node matrix.
          if (item.worldMatrix != null)
            item.modelMatrix = item.tmpMatrix.multiply(item.worldMatrix, item.tmpMatrix);

          // Only a Visible result keeps the item; any other result sends it straight back to the
          // pool.
          final CullTest cullResult = s.visibility.cull(renderComp);

          if (cullResult == CullTest.Visible) s.renderItems.add(item);
          else s.release(item);

        }
      }

      // retrieve lights
      {
        // One reusable raw list serves both lookups and is cleared after each, so results from one
        // query never carry into the next.
        final Array components = this.components;

        object.getComponents(ILightComponent.class, components);
        addLights(components);
        components.clear();

        object.getComponentsFromInterface(ILightContainer.class, components);
        for (int i = 0; i < components.size(); i++) {
          final ILightContainer container = (ILightContainer) components.get(i);
          addLights(container.getLights());
        }
        components.clear();
      }


      return nodeVisible;

    }

    /**
     * isLightActive is read only after the light is updated to the current view and culled;
     * invisible lights skip all three steps.
     */
    private void addLights(final Iterable<? extends ILight> lights) {
      for (final ILight light : lights) {

        if (light.isVisible()) {
          light.updateToView(owner.view);
          owner.visibility.cull(light);
          if (light.isLightActive()) owner.lights.addLight(light);
        }

      }
    }

  } // END SceneVisitor


  public static final class LightComparator implements Comparator {

    public HashMap<ILight, Float> lightDistances = new HashMap<>();

    private LightComparator() {}

    @Override
    public final int compare(final Object o1, final Object o2) {
      final ILight l1 = (ILight) o1;
      final ILight l2 = (ILight) o2;

      // directional lights first
      int result = Boolean.compare(
        l2.getLightType() == LightType.Directional,
        l1.getLightType() == LightType.Directional
      );
      if (result != 0) return result;

      // then by descending distance
      final HashMap<ILight, Float> dists = lightDistances;
      // Swapped again for descending order: distances 10 for l1 and 4 for l2 give -1, so l1 sorts
      // first; a light missing from the map throws NullPointerException.
      return dists.get(l2).compareTo(dists.get(l1));
    }

  } // END LightComparator

  public static final class RenderItem implements IBoundable {

    final Mat4x4 worldBuffer = new Mat4x4();

    public Mat4x4 worldMatrix;

    final Mat4x4 tmpMatrix = new Mat4x4();

    Mat4x4 modelMatrix;

    public final Lights<ILight> lights = new Lights<>();

    public ICullable renderable;

    private RenderItem() {}

    @Override
    public final IVolume<?> getVolume(final int options) {

      final IVolume<?> result;

      // The renderable is always asked with the oriented flag added; if the caller set that flag
      // the volume is returned directly, otherwise it is wrapped with this item's model matrix.
      result = renderable.getVolume(VolumeOptions.withOrientedFlag(options));
      if (VolumeOptions.hasOrientedFlag(options)) return result;

      return OrientedVolume.of(
        result,
        this.modelMatrix
      );

    } // END getVolume ()


  } // END RenderItem

}
