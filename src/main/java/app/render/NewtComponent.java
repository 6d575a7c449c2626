/*
 * Exposes a NEWT GLWindow as an IComponent, optionally embedded in an AWT NewtCanvasAWT. Location,
 * size and resizing use the canvas when one is given and the window otherwise. Each application
 * listener is wrapped in an adapter that is registered on the window, and a map per listener kind
 * keeps the adapter so that removal unregisters the same object and repeated adds are ignored.
 * Motion and wheel adapters are registered as NEWT mouse listeners, like plain mouse adapters.
 * Focus listeners are accepted but not stored or registered.
 */
package app.render;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;
import com.ixledex.util.Iterables;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.opengl.GLWindow;

import java.awt.Dimension;
import java.util.HashMap;

public final class NewtComponent implements IComponent {
    private final GLWindow window;
    private final NewtCanvasAWT canvas;
    
    /**
     * Each map goes from the application listener to the adapter registered on the window; its key
     * set is what the matching getter returns.
     */
    private final HashMap<KeyListener, com.jogamp.newt.event.KeyListener> keyListenerMap;
    private final HashMap<MouseListener, com.jogamp.newt.event.MouseListener> mouseListenerMap;
    private final HashMap<MouseMotionListener, com.jogamp.newt.event.MouseListener> mouseMotionListenerMap;
    private final HashMap<MouseWheelListener, com.jogamp.newt.event.MouseListener> mouseWheelListenerMap;

    /**
     * The canvas may be null, which makes every geometry method fall back to the window itself.
     */
    public NewtComponent(GLWindow window, NewtCanvasAWT canvas) {
        this.window = window;
        this.canvas = canvas;

        this.keyListenerMap = new HashMap<KeyListener, com.jogamp.newt.event.KeyListener>();
        this.mouseListenerMap = new HashMap<MouseListener, com.jogamp.newt.event.MouseListener>();
        this.mouseMotionListenerMap = new HashMap<MouseMotionListener, com.jogamp.newt.event.MouseListener>();
        this.mouseWheelListenerMap = new HashMap<MouseWheelListener, com.jogamp.newt.event.MouseListener>();
    }

    @Override
    public final Object getAwtCanvas() {
        return canvas;
    }

    @Override
    public final Point getLocation() {
        if(canvas != null) {
            // The AWT call needs the canvas to be showing on screen, otherwise AWT throws.
            java.awt.Point p = canvas.getLocationOnScreen();
            return new Point(p.x, p.y);
        } else {
            com.jogamp.nativewindow.util.Point p = window.getLocationOnScreen(null);
            return new Point(p.getX(), p.getY());
        }
    }

    @Override
    public final Size getSize() {
        if(canvas != null) {
            return new Size(canvas.getWidth(), canvas.getHeight());
        } else {
            return new Size(window.getWidth(), window.getHeight());
        }
    }

    @Override
    public final void setSize(int width, int height) {
        if(canvas != null) {
            // With a canvas only the preferred size is set, and the real size follows when the AWT
            // layout runs.
            canvas.setPreferredSize(new Dimension(width, height));
        } else {
            window.setSize(width, height);
        }        
    }

    @Override
    public final void addKeyListener(KeyListener keyListener) {
        // A listener already in the map is ignored, so each one gets exactly one adapter on the
        // window.
        if( !keyListenerMap.containsKey(keyListener) ) {
            final KeyListenerAdapter l = new KeyListenerAdapter(keyListener,this);
            keyListenerMap.put(keyListener, l);
            window.addKeyListener(l);
        }
    }

    @Override
    public final void removeKeyListener(KeyListener keyListener) {
        final com.jogamp.newt.event.KeyListener l;
        // Removing a listener that was never added finds no adapter and does nothing.
        if( null != ( l = keyListenerMap.remove(keyListener) ) ) {
            window.removeKeyListener(l);
        }
    }

    @Override
    public final Iterable<KeyListener> getKeyListeners() {
        // Returns the map's live key set, so later adds and removes show through, and the order is
        // unspecified.
        return keyListenerMap.keySet();
    }

    @Override
    public final void addMouseListener(MouseListener mouseListener) {
        if( !mouseListenerMap.containsKey(mouseListener) ) {
            final MouseListenerAdapter l = new MouseListenerAdapter(mouseListener,this);
            mouseListenerMap.put(mouseListener, l);
            window.addMouseListener(l);
        }
    }

    @Override
    public final void removeMouseListener(MouseListener mouseListener) {
        final com.jogamp.newt.event.MouseListener l;
        if( null != ( l = mouseListenerMap.remove(mouseListener) ) ) {
            window.removeMouseListener(l);
        }
    }

    @Override
    public final Iterable<MouseListener> getMouseListeners() {
        return mouseListenerMap.keySet();
    }

    @Override
    public final void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
        if( !mouseMotionListenerMap.containsKey(mouseMotionListener) ) {
            final MouseMotionListenerAdapter l = new MouseMotionListenerAdapter(mouseMotionListener,this);
            mouseMotionListenerMap.put(mouseMotionListener, l);
            // Registered with addMouseListener because NEWT delivers move and drag events through
            // its MouseListener.
            window.addMouseListener(l);
        }
    }

    @Override
    public final void removeMouseMotionListener(MouseMotionListener mouseMotionListener) {
        final com.jogamp.newt.event.MouseListener l;
        if( null != ( l = mouseMotionListenerMap.remove(mouseMotionListener) ) ) {
            window.removeMouseListener(l);
        }
    }

    @Override
    public final Iterable<MouseMotionListener> getMouseMotionListeners() {
        return mouseMotionListenerMap.keySet();
    }

    @Override
    public final void addMouseWheelListener(MouseWheelListener mouseWheelListener) {
        if( !mouseWheelListenerMap.containsKey(mouseWheelListener) ) {
            final MouseWheelListenerAdapter l = new MouseWheelListenerAdapter(mouseWheelListener,this);
            mouseWheelListenerMap.put(mouseWheelListener, l);
            // Wheel events also come through a NEWT MouseListener, so the adapter is registered
            // the same way.
            window.addMouseListener(l);
        }
    }

    @Override
    public final void removeMouseWheelListener(MouseWheelListener mouseWheelListener) {
        final com.jogamp.newt.event.MouseListener l;
        if( null != ( l = mouseWheelListenerMap.remove(mouseWheelListener) ) ) {
            window.removeMouseListener(l);
        }
    }

    @Override
    public final Iterable<MouseWheelListener> getMouseWheelListeners() {
        return mouseWheelListenerMap.keySet();
    }

    @Override
    public final void addFocusListener(FocusListener focusListener) {
    }

    @Override
    public final void removeFocusListener(FocusListener focusListener) {
    }

    @Override
    public final Iterable<FocusListener> getFocusListeners() {
        return Iterables.empty();
    }

    @Override
    public final void requestFocus() {
        // Focus is requested on the NEWT window even when it is embedded in the canvas.
        window.requestFocus();
    }
    
}
