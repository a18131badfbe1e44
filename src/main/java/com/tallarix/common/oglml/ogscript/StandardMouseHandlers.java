/*
 * Binds script text to mouse events on Swing components and runs it when those events fire.
 * attatchHandler unwraps a scroll pane to its view and recurses into sub-components. It installs
 * one MouseScriptListener per component, kept under the client property "ogscript.mouselistener",
 * and stores a script runnable under "ogscript." plus the handler name. On each event the listener
 * looks up the runnable by that same key, sets the event on it and runs it. On a popup trigger,
 * the context-menu script's returned object is built into a nested Swing menu whose items run
 * further scripts.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.utils.IContainerComponent;
import com.tallarix.common.oglml.utils.JsonParserUtils;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.w3c.dom.Element;

public class StandardMouseHandlers implements IOGScriptHandlerProcessor<Component> {

  public static final String H_CONTEXT_MENU = "oncontextmenu";
  public static final String H_MOUSE_CLICKED = "onclick";
  public static final String H_MOUSE_DOWN = "onmousedown";
  public static final String H_MOUSE_UP = "onmouseup";
  public static final String H_MOUSE_MOVE = "onmousemove";
  public static final String H_MOUSE_DRAG = "ondrag";
  public static final String H_MOUSE_ENTER = "onmouseenter";
  public static final String H_MOUSE_EXIT = "onmouseexit";

  /**
   * Handler names this processor knows; the handler name passed to attatchHandler becomes the
   * suffix of the "ogscript." client-property key that the listener reads.
   */
  public static final String HANDLERS[] = {
    H_MOUSE_CLICKED,
    H_MOUSE_DOWN,
    H_MOUSE_UP,
    H_MOUSE_MOVE,
    H_MOUSE_ENTER,
    H_MOUSE_EXIT,
    H_MOUSE_DRAG,
    H_CONTEXT_MENU,
  };

  /**
   * One instance per component serves as mouse listener, mouse-motion listener and menu-item
   * action listener. It has no fields and reads every runnable from the event source's client
   * properties.
   */
  protected class MouseScriptListener extends MouseAdapter implements ActionListener {

    /**
     * The event is set on the runnable before it runs so the script sees the current event; a null
     * runnable means no handler was attached for this event and yields null.
     */
    protected Object runEvent(ScriptRunnable runnable, AWTEvent e) {
      if (runnable != null) {
        runnable.event = e;
        return runnable.run();
      }
      return null;
    }

    /**
     * Menu items built by createPopupMenu carry their runnable in the "runnable" client property;
     * other sources are ignored. No event is set before the run.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() instanceof JMenuItem) {
        ScriptRunnable r = (ScriptRunnable)((JMenuItem)e.getSource()).getClientProperty("runnable");
        r.run();
      }
    }

    /**
     * Builds a JPopupMenu at top level and a JMenu for nested maps. A Function value becomes an
     * item labelled by its key, the string "---" becomes a separator, a Map becomes a submenu
     * titled by its key, and other values are skipped. A null or empty map returns null, so an
     * empty submenu is dropped. Example: {"Copy": fn, "s": "---", "More": {"Paste": fn}} gives
     * Copy, a separator, then a More submenu holding Paste, in the map's iteration order.
     */
    protected Object createPopupMenu(Map<String, Object> contextMenu, IStyledElementContext ctx, JComponent comp, boolean topLevel) {
      if (contextMenu != null && !contextMenu.isEmpty()) {
        // Exactly one of jpop and jmen is non-null, chosen by topLevel, and every add below
        // branches on that.
        JPopupMenu jpop = topLevel ? new JPopupMenu() : null;
        JMenu jmen = topLevel ? null : new JMenu();

        for (Map.Entry<String, Object> entry : contextMenu.entrySet()) {
          if (entry.getValue() instanceof Function) {
            JMenuItem jmi = new JMenuItem(entry.getKey());
            jmi.addActionListener(this);
            // Each item gets its own runnable, named by its label and bound to the component that
            // owns the context-menu script, with no script fixer.
            jmi.putClientProperty("runnable", createRunnable(ctx, comp, entry.getValue(), null, entry.getKey()));
            if (jpop != null) {
              jpop.add(jmi);
            }
            else {
              jmen.add(jmi);
            }
          }
          else if (entry.getValue() instanceof CharSequence && entry.getValue().equals("---")) {
            if (jpop != null) {
              jpop.addSeparator();
            }
            else {
              jmen.addSeparator();
            }
          }
          else if (entry.getValue() instanceof Map) {
            // With topLevel false the recursive call returns a JMenu or null, so this cast holds.
            JMenu sub = (JMenu)createPopupMenu((Map)entry.getValue(), ctx, comp, false);
            if (sub != null) {
              sub.setText(entry.getKey());
              if (jpop != null) {
                jpop.add(sub);
              }
              else {
                jmen.add(sub);
              }
            }
          }
        }
        if (jpop != null) {
          return jpop;
        }
        else {
          return jmen;
        }
      }
      return null;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // Unlike the other handlers, clicks pass the original event without coordinate conversion.
      Object runnable = ((JComponent)e.getComponent()).getClientProperty("ogscript."+H_MOUSE_CLICKED);
      runEvent((ScriptRunnable)runnable, e);
    }

    /**
     * Returns true whenever the event is a popup trigger and a context-menu handler is attached,
     * even if the script returned nothing usable, so the caller then skips its down or up handler.
     * Both press and release call this because the popup trigger can arrive on either, depending
     * on the platform.
     */
    public boolean popupCheck(MouseEvent e) {
      if (e.isPopupTrigger()) {
        ScriptRunnable contextObj = (ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript."+H_CONTEXT_MENU);
        if (contextObj != null) {
          Object retObj = runEvent(contextObj, e);
          // Only a JavaScript object result produces a menu; it is converted to a Java map through
          // JsonParserUtils before building.
          if (retObj instanceof NativeObject) {
            NativeObject no = (NativeObject)retObj;
            Map<String, Object> contextMenu = JsonParserUtils.getDefault().mapFromNative(no);
            JPopupMenu jpop = (JPopupMenu)createPopupMenu(contextMenu,
                    contextObj.oglmlContext,
                    (JComponent)contextObj.component, true);
            if (jpop != null) {
              // The menu appears at the raw event coordinates on the clicked component, not at
              // converted ones.
              jpop.show(e.getComponent(), e.getX(), e.getY());
            }
          }
          return true;
        }
      }
      return false;
    }

    @Override
    public void mousePressed(MouseEvent e) {
      if (popupCheck(e)) {
        return;
      }
      runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript."+H_MOUSE_DOWN),
            getConvertedMouseEvent(e, MouseEvent.MOUSE_PRESSED));
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (popupCheck(e)) {
        return;
      }
      runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript."+H_MOUSE_UP),
              getConvertedMouseEvent(e, MouseEvent.MOUSE_RELEASED));
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript."+H_MOUSE_ENTER),
              getConvertedMouseEvent(e, MouseEvent.MOUSE_ENTERED));
    }

    @Override
    public void mouseExited(MouseEvent e) {
      runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript."+H_MOUSE_EXIT),
              getConvertedMouseEvent(e, MouseEvent.MOUSE_EXITED));
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript."+H_MOUSE_DRAG),
              getConvertedMouseEvent(e, MouseEvent.MOUSE_DRAGGED));
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript."+H_MOUSE_MOVE),
              getConvertedMouseEvent(e, MouseEvent.MOUSE_MOVED));
    }

  }

  /**
   * Returns null for a null script or an empty character sequence, which the listener treats as no
   * handler. Otherwise the script, which may be source text or a Function from createPopupMenu, is
   * wrapped as a TASK-type OGScript in a RunOGScriptTask bound to the context and component.
   */
  public static ScriptRunnable createRunnable(IStyledElementContext compContext, Component comp, Object script, IScriptFixer scriptFixer, String scriptName) {
    if (script == null) {
      return null;
    }
    if (script instanceof CharSequence  && script.toString().isEmpty()) {
      return null;
    }
    OGScript myScript = new OGScript(script, scriptFixer, scriptName, ScriptType.TASK);
    ScriptRunnable runnable = new RunOGScriptTask(compContext, comp, myScript);
    return runnable;
  }

  @Override
  public HandleInstalled attatchHandler(final String handler,
                                        final String script,
                                        final Element element,
                                        final IStyledElementContext context,
                                        Component component) {
    // A scroll pane's mouse events reach its view, so the view takes the component's place for the
    // rest of this method.
    if (component instanceof JScrollPane) {
      component = ((JScrollPane)component).getViewport().getView();
    }
    // Only JComponents have the client properties that hold the listener and the runnables.
    if (!(component instanceof JComponent)) {
      return HandleInstalled.NOT_HANDLED;
    }
    // Each sub-component of a container component gets the same handler, recursively, and the
    // container itself still gets it below.
    if (component instanceof IContainerComponent) {
      Component subComponents[] = ((IContainerComponent)component).getSubComponents();
      if (subComponents != null) {
        for (Component c : subComponents) {
          attatchHandler(handler, script, element, context, c);
        }
      }
    }

    Object mouseListener = ((JComponent)component).getClientProperty("ogscript.mouselistener");
    // An existing listener is reused, so attaching several handlers to one component registers the
    // listener once and each handler only adds a client property.
    if (!(mouseListener instanceof MouseScriptListener)) {
      mouseListener = new MouseScriptListener();
      ((JComponent)component).putClientProperty("ogscript.mouselistener", mouseListener);
      component.addMouseListener((MouseScriptListener)mouseListener);
      component.addMouseMotionListener((MouseScriptListener)mouseListener);
    }

    // Replaces any earlier runnable for the same handler; a null runnable from an empty script
    // removes the property, so that event then does nothing.
    ScriptRunnable runnable = createRunnable(context, component, script, null, handler);
    ((JComponent)component).putClientProperty("ogscript."+handler, runnable);

    return HandleInstalled.HANDLED;
  }

  // Maps the event location into virtual coordinates when the parent uses an AbsoluteLayoutManager.
  private MouseEvent getConvertedMouseEvent(final MouseEvent e, final int eventType) {
    Component comp = e.getComponent();
    if (comp.getParent() != null) {
      LayoutManager layout = comp.getParent().getLayout();
      if (layout instanceof AbsoluteLayoutManager) {
        AbsoluteLayoutManager.AbsoluteConstraints constraints = ((AbsoluteLayoutManager)layout).getConstraints(comp);
        // Only components that have constraints in the absolute layout are translated; otherwise
        // the original event is returned unchanged.
        if (constraints != null) {
          Point p = new Point(e.getX(), e.getY());
          p = ((AbsoluteLayoutManager)layout).realToVirtualLocation(p);
          // The new event keeps the source, time, modifiers, click count and button, but takes the
          // given event type and the virtual coordinates, with popupTrigger false.
          return new MouseEvent(e.getComponent(), eventType, e.getWhen(), e.getModifiers(), p.x, p.y, e.getClickCount(), false, e.getButton());
        }
      }
    }
    return e;
  }
}
