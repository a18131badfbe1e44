/*
 * Builds a paging viewer for a pager element. The first child element that yields a component
 * becomes the content. That content is wrapped in a plain PageScrollingViewport, or, when w.model
 * names a script object, in ScriptPagingViewport, which asks that script for page counts and page
 * changes. The script object receives the viewport under the name model. Each script call enters a
 * Rhino context only when the calling thread has none. During a drag the viewport snapshots its
 * parent, then switches to a second card that draws the snapshot shifted by the drag over a
 * blurred copy whose radius grows with drag distance.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ScriptableHelper;
import com.tallarix.swingbean.IPageScrollingViewport;
import com.tallarix.swingbean.PageScrollingViewer;
import com.tallarix.swingbean.PageScrollingViewport;
import com.tallarix.swingbean.PanningEventQueueHelper;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.image.StackBlurFilter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PagingElementFactory extends AbstractElementFactory {

	public static final String TAG_NAME = "pager";

	
	/**
	 * Page-scrolling viewport whose page count, current page and page changes come from functions
	 * on a script object. It always reports paging by page, and in vertical mode it reports a
	 * single horizontal page.
	 */
	public static final class ScriptPagingViewport extends JPanel implements IPageScrollingViewport, PanningEventQueueHelper.IPanDelegate, PanningEventQueueHelper.IPannable {
		private static final long serialVersionUID = -401619947663797273L;
		/**
		 * Upper bound for panPercentage; checkDrag clamps to it.
		 */
		private static final int MAX_PAN_PERCENTAGE = 100;
		private static final int PAN_PERCENT_UPDATE = 40;
		/**
		 * Divides panPercentage to get the blur radius, so a full 100 percent drag blurs with
		 * radius 10.
		 */
		private static final int PAN_BLUR_RATIO = 10;
		public static enum PanTo{ NONE, NEXT, LAST };
		/**
		 * Copy-on-write, so notifyUpdated can iterate while listeners are added or removed.
		 */
		private Collection<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
		private ScriptableObject scriptable;
		private boolean vertical;
		private BufferedImage panImage;
		private boolean panning;
		private int panPercentage = 0;
		private PanTo panTo = PanTo.NONE;
		private ImageHolder imageHolder;
		private float panOffset; //1/2 width/height offset for centralisation of the image
		/**
		 * Percent per pixel: 100 divided by half the pan dimension, so dragging half the width or
		 * height reaches 100 percent.
		 */
		private float panRatio;
		private Point startPoint;
		private Point dragPoint;

		/**
		 * Two cards: the real content, and an ImageHolder that is added on the first drag under
		 * LAYOUT_BLUR.
		 */
		private CardLayout layout;
		private static final String LAYOUT_CONTENT = "content";
		private static final String LAYOUT_BLUR = "blur";

		/**
		 * Parent captured at drag start; it is what gets painted into panImage.
		 */
		private Component panComponent;

		public ScriptPagingViewport( Component c,ScriptableObject scriptable,boolean vertical){
			setOpaque(false);
			this.vertical = vertical;
			this.layout = new CardLayout();
			setLayout(layout);			
			add(c, LAYOUT_CONTENT);
			this.scriptable = scriptable;
			// Exposes this viewport to the script under the name model, so script functions can
			// reach its public methods.
			scriptable.put("model", scriptable, this);
		}


		@Override
		public JViewport getViewport() {
			return null;
		}

		@Override
		public void addViewportChangeListener(ChangeListener l) {
			// Skips a listener already registered, so each listener is notified at most once per
			// notifyUpdated.
			if (changeListeners.contains(l) == false) {
				changeListeners.add(l);
			}
		}

		@Override
		public void removeViewportChangeListener(ChangeListener l) {
			changeListeners.remove(l);
		}

		@Override
		public void notifyUpdated() {
			ChangeEvent e;
			e = new ChangeEvent(this);
			for (ChangeListener c : changeListeners) {
				c.stateChanged(e);
			}
		}

		@Override
		public void setPanByPage(boolean panByPage) {
			//it -is- panByPage
		}

		@Override
		public boolean isPanByPage() {
			return true;
		}

		@Override
		public int getNumPages(boolean x) {
			if (vertical && x){ // exit early if vertical for x
				return 1;
			}
			// The script function receives no argument, so the same count answers both axes when
			// not vertical. A missing function or a non-number result gives 1.
			return callFunction("getNumPages", 1);
		}
		
		public int getNumPagesX(){
			return getNumPages(true);
		}
		public int getNumPagesY(){
			return getNumPages(false);
		}

		public int getCurrentPageX(){
			return getCurrentPage(true);
		}
		public int getCurrentPageY(){
			return getCurrentPage(false);
		}

		@Override
		public int getCurrentPage(boolean x) {
			if (vertical && x){ // exit early if vertical for x
				return 1;
			}
			// Falls back to page 1 when the script has no getCurrentPage or returns a non-number.
			return callFunction("getCurrentPage", 1);
		}
		
		
		

		@Override
		public void scrollToNearestPage(boolean animate) {
		}

		@Override
		public boolean scrollToPage(int page,boolean horizontal, boolean animate) {
			// Rejects out-of-range pages before any script call. After this check the method
			// returns true even if the script has no scrollToPage function.
			if (!canScrollToPage(page,horizontal)){
				return false;
			}
			boolean exitContext = false;

			// Reuses a context already open on this thread; otherwise it enters one, and only then
			// exits it in finally, because Rhino contexts are bound to a thread.
			Context ctx = Context.getCurrentContext();
			if ( ctx == null ) {
				ctx = Context.enter();
				// With primitive wrapping off, Java strings and numbers handed to scripts arrive
				// as script primitives rather than wrapped Java objects.
				ctx.getWrapFactory().setJavaPrimitiveWrap(false);
				exitContext = true;
			}

			try{
				Object func = scriptable.get("scrollToPage");
				if  (func instanceof Function) {
					Function function = (Function)func;
					// Passes the requested page as the single argument; the scriptable serves as
					// both scope and this.
					Object result = function.call(ctx, scriptable, scriptable, new Object[]{page});
					if (result instanceof NativeJavaObject) {
						result = ((NativeJavaObject)result).unwrap();
					}
				}
			}finally{
				if (exitContext) {
					Context.exit();
				}
			}
			return true;
		}

		@Override
		public boolean canScrollToPage(int page,boolean horizontal) {
			// Pages are 1-based: the valid range is 1 through getNumPages for that axis.
			return (page <= getNumPages(horizontal) && page >= 1);
		}

		/**
		 * Calls a no-argument script function and truncates its numeric result with intValue, so
		 * 2.7 becomes 2. A missing function or a non-number result yields defaultVal.
		 */
		protected int callFunction(String functionName, int defaultVal) {
			boolean exitContext = false;
			Context ctx = Context.getCurrentContext();

			if ( ctx == null ) {
				ctx = Context.enter();
				ctx.getWrapFactory().setJavaPrimitiveWrap(false);
				exitContext = true;
			}
			try{
				Object func = scriptable.get(functionName);
				if  (!(func instanceof Function)) {
					return defaultVal;
				}
				Function function = (Function)func;
				Object result = function.call(ctx, scriptable, scriptable, new Object[]{});
				// Unwraps Java objects returned through the script, so a Java Integer still counts
				// as a Number.
				if (result instanceof NativeJavaObject) {
					result = ((NativeJavaObject)result).unwrap();
				}
				if (!(result instanceof Number)) {
					return defaultVal;
				}
				return ((Number)result).intValue();

			}finally{
				if (exitContext) {
					Context.exit();
				}
			}
		}
		public PanningEventQueueHelper.IPanDelegate getPanDelegate() {
			return  this;
		}

		@Override
		public boolean checkDragStart(MouseEvent e, Component c) {
			// Initialises pan state only when no pan is in progress and a component is given.
			if (!panning) {
				if (c != null) {
					//init values
					panPercentage = 0;
					startPoint = e.getPoint();
					panComponent = this.getParent();
					panTo = PanTo.NONE;
					panning = true;
					// For example, a width of 400 gives a panOffset of 200 and a panRatio of 0.5,
					// so a 200-pixel drag reaches 100 percent.
					int dimension = vertical ? getHeight() : getWidth();
					panOffset = dimension / 2;
					panRatio = MAX_PAN_PERCENTAGE / panOffset;
					// Captures the parent snapshot into panImage before any movement, with blur
					// radius 0.
					updateImageBlur(0);
				}
			}
			return false;
		}

		private void updateImageBlur(int blurRadius){
			try{
				// The blur card is created lazily on the first pan and reused after that.
				if (imageHolder == null) {
					imageHolder = new ImageHolder();
					add(imageHolder, LAYOUT_BLUR);
				}

				// Switches to the blur card only after the drag passes 5 percent, so small
				// movements keep the live content showing.
				if (startPoint != null && dragPoint != null && panPercentage > 5) {
					layout.show(this, LAYOUT_BLUR);
				}

				Rectangle captureRect = new Rectangle(panComponent.getBounds());

				// Paints the parent into an ARGB image and crops this viewport's x and y from each
				// side. A 500x400 parent with the viewport at (10,20) gives a 480x360 region
				// starting at (10,20).
				if (panImage == null) {
					BufferedImage image = new BufferedImage((int)captureRect.getWidth(), (int)captureRect.getHeight(), BufferedImage.TYPE_INT_ARGB);
					panComponent.paint(image.getGraphics());
					int x = getBounds().x;
					int y = getBounds().y;
					int w = image.getWidth() -(x*2);
					int h = image.getHeight() -(y*2);
					BufferedImage subPanImage = image.getSubimage(x,y,w,h);
					panImage = subPanImage;
				}

				// A fresh destination for the blur filter on each step, sized like the parent.
				BufferedImage imageBlur = new BufferedImage((int)captureRect.getWidth(), (int)captureRect.getHeight(), BufferedImage.TYPE_INT_ARGB);

				// Only the pan axis is offset, so the sharp snapshot slides with the drag while
				// the blurred copy stays at the origin.
				Point offset = new Point();
				if(vertical){
					offset.y =  dragPoint.y-startPoint.y;

				}else{
					offset.x =  dragPoint.x-startPoint.x;
				}

				imageHolder.setImage(panImage, new StackBlurFilter(blurRadius, 1).filter(panImage, imageBlur), offset);
			} catch (Exception e) {}
		}

		@Override
		public boolean dragComplete(MouseEvent event) {
			return false;
		}



		@Override
		public boolean checkDrag(MouseEvent e) {
			if (panning && startPoint != null) {
				Point localPoint = new Point(e.getPoint());
				dragPoint = e.getPoint();

				// Positive movement means the pointer moved left or up from the start point.
				double movement = vertical? startPoint.getY() - localPoint.getY() : startPoint.getX() - localPoint.getX();

				// With a panRatio of 0.5, a 120-pixel leftward drag gives 60 and NEXT. The
				// matching rightward drag gives -60, which flips to 60 with LAST.
				double percent = Math.round(movement * panRatio);
				panTo = PanTo.NEXT; // default to scroll "next"
				if (percent < 0) {
					//fix for pan left/right 
					percent = percent * -1;
					panTo = PanTo.LAST;
				}

				panPercentage = percent > MAX_PAN_PERCENTAGE ? MAX_PAN_PERCENTAGE : (int)percent;

				int direction = panTo == PanTo.NEXT ? 1 : -1;
				// Redraws only when a neighbouring page exists in the drag direction, on the
				// horizontal axis when not vertical. For example, 60 percent gives a blur radius
				// of 6.
				if (canScrollToPage(getCurrentPage(!vertical) + direction, !vertical)){
					updateImageBlur(panPercentage / PAN_BLUR_RATIO);
				}

				return true;
			}
			return false;
		}


		/**
		 * Blur card that paints the blurred copy at the origin and the sharp snapshot on top of it
		 * at the drag offset.
		 */
		public final static class ImageHolder extends JPanel {
			private static final long serialVersionUID = 1L;

			private BufferedImage nonBlur = null;
			private BufferedImage blur;
			private Point offset;

			public ImageHolder() {
				setOpaque(false);
			}

			public void setImage(BufferedImage nonBlur, BufferedImage blur, Point offset) {
				this.nonBlur = nonBlur;

				this.offset =  offset;
				this.blur = blur;

				invalidate();
				repaint();
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Paints nothing until setImage has supplied both images and an offset.
				if (blur != null && nonBlur != null && offset != null ) {
					g.drawImage(blur, 0, 0, this);
					g.drawImage(nonBlur, offset.x, offset.y, this);
				}
			}
		}
	}

	/**
	 * Every child element is built through the shared element factory, but only the first
	 * component of the first child that yields one is kept.
	 */
	@Override
	public Component[] getStyledElement(Element element,
			IStyledElementContext context) throws OGLMLException {

		Component ret = null;
		NodeList childNodes = element.getChildNodes();
		int childLen = childNodes.getLength();

		Map<String, String> configOptions = getConfigMap(element, context);
		if (configOptions == null) {
			configOptions = new HashMap<String, String>();
		}

		for (int ii = 0; ii < childLen; ii++) {
			Node child = childNodes.item(ii);
			if (child instanceof Element) {

				Component[] comps = (Component[]) context.getOglmlElementFactory().getStyledElement((Element)child, context);
				if (ret == null && comps != null && comps.length > 0) {
					ret = comps[0];
				}
			}
		}

		if (ret != null) {

			// Orientation defaults to vertical; only the exact value horizontal selects horizontal
			// paging. The viewer receives vertical and its negation as its two axis flags.
			boolean vertical = !("horizontal".equals(configOptions.get("w.orientation")));
			boolean hideUnlessNeeded = "true".equals(configOptions.get("w.autohide"));

			Component[] comps = new Component[]{
					new PageScrollingViewer(
							createViewport(ret, configOptions, context),
							vertical,
							!vertical,
							hideUnlessNeeded					
							)};

			fixComponentStyle(element, context, comps);
			return applyContainerAttributes(element, context, comps);

		}

		// No child produced a component, so no viewer is built.
		return null;
	}

	/**
	 * A non-empty w.model gives a script-backed viewport, or null when no script object can be
	 * created from it. Otherwise the component is wrapped in a plain PageScrollingViewport.
	 */
	protected IPageScrollingViewport createViewport(Component c, Map<String, String> config, IStyledElementContext oglmlContext) {
		String model = BasicIDFixer.fix(config.get("w.model"), oglmlContext);
		if (model != null && model.isEmpty() == false) {
			ScriptableObject so = ScriptableHelper.createScriptableObject(model, oglmlContext); 

			if (so != null) {
				return new ScriptPagingViewport( c, so, !("horizontal".equals(config.get("w.orientation"))));
			}
			return null;
		}

		PageScrollingViewport jvp = new PageScrollingViewport();
		jvp.setView(c);
		return jvp;
	}



}
