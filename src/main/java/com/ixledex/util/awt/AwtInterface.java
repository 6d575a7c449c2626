/*
 * Static bridge between the application and AWT. A Robot for moving the pointer and the system
 * clipboard are each created on first use and kept in static fields. copy and paste move objects
 * through the clipboard using serialized-object and string flavors. The unwrap methods turn
 * application listeners into AWT listeners: each AWT event is rebuilt as the application's event
 * type, with the given component as its source. enterFullscreen saves the desktop display mode on
 * the default screen and exitFullscreen restores it, sharing savedDisplayMode under the class
 * lock.
 */
package com.ixledex.util.awt;

import com.ixledex.io.log.Log;
import com.ixledex.scene.IComponent;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.rmi.Remote;

public class AwtInterface {
    private AwtInterface() {
    }

    /**
     * Remains null after a failed creation, so the next robot() call tries again.
     */
    private static Robot robot = null;

    /**
     * Returns null when the Robot constructor throws, for example in a headless environment or
     * when the platform refuses low-level input control; the exception is logged, not rethrown.
     */
    private static Robot robot() {
        if (robot == null) {
            try {
                robot = new Robot();
            } catch (Exception e) {
                robot = null;
                Log.printStack(e);
            }
        }
        return robot;
    }

    public static boolean mouseMove(int x, int y) {
        // Returns false when no Robot could be created
        Robot r = robot();
        boolean supported = r != null;
        if (supported) {
            // x and y are screen coordinates, as Robot.mouseMove expects.
            r.mouseMove(x, y);
        }
        return supported;
    }

    private static Clipboard clipboard = null;

    private static Clipboard clipboard() {
        if (clipboard == null) {
            // Cached after the first call; every later copy and paste uses the same clipboard
            // object.
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        }
        return clipboard;
    }

    /**
     * Offers content under three flavors: serialized-object flavors built for Object and for
     * Remote, plus the string flavor. content is read only when another party asks for the data.
     */
    public static void copy(final Object content) {
        Clipboard c = clipboard();
        Transferable t = new Transferable() {
            private DataFlavor[] flavors = new DataFlavor[]{
                    new DataFlavor(Object.class, null),
                    new DataFlavor(Remote.class, null),
                    DataFlavor.stringFlavor
            };

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                DataFlavor[] flavors = this.flavors;
                int n = flavors.length;
                for (int i = 0; i < n; ++i) {
                    if (flavors[i].equals(flavor))
                        return true;
                }
                return false;
            }

            public DataFlavor[] getTransferDataFlavors() {
                return flavors;
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                // All three offered flavors share the MIME type
                // application/x-java-serialized-object, so the representation class decides what
                // is returned.
                String clazz = flavor.getPrimaryType() + "/" + flavor.getSubType();
                if (clazz.equals("application/x-java-serialized-object")) {
                    if (String.class.isAssignableFrom(flavor.getRepresentationClass())) {
                        // String flavor: returns the text of content.toString(), so any object can
                        // be pasted as text.
                        return content.toString();
                    } else if (Remote.class.isAssignableFrom(
                            flavor.getRepresentationClass()) && content instanceof Remote) {
                        // Reached only when content implements Remote; a Remote-flavor request for
                        // other content falls to the last branch and gets content unchanged.
                        return (Remote) content;
                    } else {
                        return content;
                    }
                }
                // Any other MIME type gives null instead of throwing UnsupportedFlavorException.
                return null;
            }
        };
        // The ownership callback does nothing; losing the clipboard to another copy needs no
        // cleanup here.
        c.setContents(t, new ClipboardOwner() {
            public void lostOwnership(java.awt.datatransfer.Clipboard clipboard,
                                      java.awt.datatransfer.Transferable contents) {
            }
        });
    }

    /**
     * Tries the Object, then the Remote, then the string flavor. Any exception, such as a flavor
     * not on offer or a clipboard in use elsewhere, moves on to the next attempt; null comes back
     * when all three fail.
     */
    public static Object paste() {
        Clipboard clipboard = clipboard();
        try {
            return clipboard.getData(new DataFlavor(Object.class, null));
        } catch (Exception e) {
            try {
                return clipboard.getData(new DataFlavor(Remote.class, null));
            } catch (Exception e2) {
                try {
                    return clipboard.getData(DataFlavor.stringFlavor);
                } catch (Exception e3) {
                    return null;
                }
            }
        }
    }

    public static java.awt.event.KeyListener unwrapKeyListener(final IComponent component,
                                                         final com.ixledex.io.event.KeyListener listener) {
        // Each AWT key event becomes a new application KeyEvent whose source is component, not the
        // AWT source, with the id, time, extended modifiers, key code and key char copied over.
        return new java.awt.event.KeyListener() {
            public void keyTyped(final java.awt.event.KeyEvent event) {
                listener.keyTyped(toIoKeyEvent(event));
            }

            public void keyReleased(final java.awt.event.KeyEvent event) {
                listener.keyReleased(toIoKeyEvent(event));
            }

            public void keyPressed(final java.awt.event.KeyEvent event) {
                listener.keyPressed(toIoKeyEvent(event));
            }

            private com.ixledex.io.event.KeyEvent toIoKeyEvent(final java.awt.event.KeyEvent event) {
                return new com.ixledex.io.event.KeyEvent(
                        component,
                        event.getID(),
                        event.getWhen(),
                        event.getModifiersEx(),
                        event.getKeyCode(),
                        event.getKeyChar());
            }

            // Matches the wrapper itself or the wrapped application listener, so an equals lookup
            // with the application listener finds this wrapper.
            public boolean equals(final Object obj) {
                return obj == listener || obj == this;
            }
        };
    }

    public static java.awt.event.MouseListener unwrapMouseListener(final IComponent component,
                                                         final com.ixledex.io.event.MouseListener listener) {
        // Each mouse event is rebuilt with component as source, plus the AWT id, time, extended
        // modifiers, x, y, click count and button.
        return new java.awt.event.MouseListener() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent event) {
                listener.mouseReleased(toIoMouseEvent(event));
            }

            @Override
            public void mousePressed(java.awt.event.MouseEvent event) {
                listener.mousePressed(toIoMouseEvent(event));
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent event) {
                listener.mouseExited(toIoMouseEvent(event));
            }

            @Override
            public void mouseEntered(java.awt.event.MouseEvent event) {
                listener.mouseEntered(toIoMouseEvent(event));
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent event) {
                listener.mouseClicked(toIoMouseEvent(event));
            }

            private com.ixledex.io.event.MouseEvent toIoMouseEvent(final java.awt.event.MouseEvent event) {
                return new com.ixledex.io.event.MouseEvent(
                        component,
                        event.getID(),
                        event.getWhen(),
                        event.getModifiersEx(),
                        event.getX(),
                        event.getY(),
                        event.getClickCount(),
                        event.getButton());
            }

            public boolean equals(final Object obj) {
                return obj == listener || obj == this;
            }

        };
    }

    public static java.awt.event.MouseMotionListener unwrapMouseMotionListener(final IComponent component,
                                                               final com.ixledex.io.event.MouseMotionListener listener) {
        // Motion events use the same application MouseEvent type and fields as the button
        // listener.
        return new java.awt.event.MouseMotionListener() {
            public void mouseMoved(final MouseEvent event) {
                listener.mouseMoved(toIoMouseEvent(event));
            }

            public void mouseDragged(final MouseEvent event) {
                listener.mouseDragged(toIoMouseEvent(event));
            }

            private com.ixledex.io.event.MouseEvent toIoMouseEvent(final java.awt.event.MouseEvent event) {
                return new com.ixledex.io.event.MouseEvent(
                        component, event.getID(),
                        event.getWhen(),
                        event.getModifiersEx(),
                        event.getX(),
                        event.getY(),
                        event.getClickCount(),
                        event.getButton());
            }

            public boolean equals(final Object obj) {
                return obj == listener || obj == this;
            }

        };
    }

    public static java.awt.event.MouseWheelListener unwrapMouseWheelListener(final IComponent component,
                                                                   final com.ixledex.io.event.MouseWheelListener listener) {
        return new java.awt.event.MouseWheelListener() {
            public void mouseWheelMoved(final MouseWheelEvent event) {
                // Scroll type, scroll amount and wheel rotation are added to the usual mouse
                // fields.
                listener.mouseWheelMoved(new com.ixledex.io.event.MouseWheelEvent(
                        component,
                        event.getID(),
                        event.getWhen(),
                        event.getModifiersEx(),
                        event.getX(),
                        event.getY(),
                        event.getClickCount(),
                        event.getButton(),
                        event.getScrollType(),
                        event.getScrollAmount(),
                        event.getWheelRotation()));
            }

            public boolean equals(final Object obj) {
                return obj == listener || obj == this;
            }
        };
    }

    public static java.awt.event.FocusListener unwrapFocusListener(final IComponent component, final com.ixledex.io.event.FocusListener listener) {
        return new java.awt.event.FocusListener() {
            public void focusLost(final FocusEvent event) {
                listener.focusLost(toIoFocusEvent(event));
            }

            public void focusGained(final FocusEvent event) {
                listener.focusGained(toIoFocusEvent(event));
            }

            private com.ixledex.io.event.FocusEvent toIoFocusEvent(final java.awt.event.FocusEvent event) {
                // Only component and the event id are passed on; AWT's opposite component and
                // temporary flag are not.
                return new com.ixledex.io.event.FocusEvent(component, event.getID());
            }

            public boolean equals(final Object obj) {
                return obj == listener || obj == this;
            }
        };
    }

    public static boolean isPopupTrigger(java.awt.event.MouseEvent event) {
        // Button 3 pressed once with neither Alt nor Control down; Shift and Meta are allowed.
        // Example: a button-3 double click has click count 2 and returns false.
        return event.getButton() == 3
                && event.getClickCount() == 1
                && !event.isAltDown()
                && !event.isControlDown();
    }

    /**
     * Mode of the default screen before the first enterFullscreen since the last exitFullscreen,
     * and null after exitFullscreen.
     */
    private static DisplayMode savedDisplayMode;

    /**
     * Both methods lock the class, so entering and leaving cannot interleave over
     * savedDisplayMode. Only the default screen device is used. Calling this again before
     * exitFullscreen keeps the earlier desktop mode saved.
     */
    public static synchronized void enterFullscreen(final Window window, final com.ixledex.scene.DisplayMode displayMode) {
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            DisplayMode currentDisplayMode = gd.getDisplayMode();
            // Saved before anything below can throw, so even a failed switch leaves a mode for
            // exitFullscreen to restore.
            if (savedDisplayMode == null) {
                savedDisplayMode = currentDisplayMode;
            }
            // A null displayMode reuses the current mode, so the screen goes fullscreen without a
            // resolution change.
            DisplayMode javaDisplayMode = (displayMode == null) ?
                    currentDisplayMode : new DisplayMode(
                    displayMode.width,
                    displayMode.height,
                    displayMode.bitDepth,
                    displayMode.refreshRate);
            // Fullscreen comes first because some platforms allow display mode changes only in
            // full-screen exclusive mode.
            gd.setFullScreenWindow(window);
            gd.setDisplayMode(javaDisplayMode);
        } catch (Exception ex) {
            // Failures such as an unsupported mode are logged and swallowed; the caller gets no
            // error.
            Log.printStack(ex);
        }
    }

    public static synchronized void exitFullscreen() {
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            if (savedDisplayMode != null) {
                // Restored while the window is still fullscreen, since the mode change may need
                // exclusive mode; clearing the field lets the next enterFullscreen save the
                // desktop mode again.
                gd.setDisplayMode(savedDisplayMode);
                savedDisplayMode = null;
            }
            // Leaves full-screen mode; this also runs when nothing was saved.
            gd.setFullScreenWindow(null);
        } catch (Exception ex) {
            Log.printStack(ex);
        }
    }
}
