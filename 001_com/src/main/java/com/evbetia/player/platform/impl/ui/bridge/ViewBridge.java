/*
 * Wraps a JavaFX Node as an IView and registers itself in the node's properties under NV_BRIDGE,
 * so that getBridge and convertView can find the bridge from a node. Position, opacity,
 * visibility, margins and alignment are passed to the node or to ContainerView's static helpers.
 * setDimensions fixes a size, uses the computed size, or binds the size to the parent's size minus
 * margins. The binding goes through weak listeners and is rebuilt whenever the node changes
 * parent. postDelayed schedules runnables on one-shot Timelines kept in a map with one entry per
 * runnable. removeCallbacks and dispose cancel them, and dispose also walks the child nodes to
 * dispose their bridges.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.apache.commons.lang.NotImplementedException;

@SuppressWarnings("restriction")
public class ViewBridge extends Loggable implements IView {
	protected final Node view;
	/**
	 * Once true, postDelayed refuses new work and a second dispose returns at once.
	 */
	protected volatile boolean isDisposed = false;
	private static final String NV_BRIDGE = "NV_BRIDGE";//TODO: to global

	/**
	 * Sentinel for "no explicit position"; setPosition places the node at 0 but keeps the sentinel
	 * for the getters.
	 */
	public static float POSITION_AUTO = Float.NEGATIVE_INFINITY;
	float assignedX = POSITION_AUTO; //absolute position support
	float assignedY = POSITION_AUTO;

	/**
	 * Strong reference to the lambda that the WeakChangeListener wraps; without it the lambda
	 * could be garbage collected and the size would stop following the parent.
	 */
	ChangeListener<? super Number> onParentWidthChangeListener;
	WeakChangeListener<? super Number> onParentWidthChange;
	WeakReference<Region> widthBindParent;

	/**
	 * Listens on the node's parentProperty so the binding is redone on reparenting, including when
	 * there was no parent at bind time.
	 */
	ChangeListener<? super Parent> onBindWidthOnParentChange; //in case if early parent is null 

	ChangeListener<? super Number> onParentHeightChangeListener;
	WeakChangeListener<? super Number> onParentHeightChange;
	WeakReference<Region> heightBindParent;

	ChangeListener<? super Parent> onBindHeightOnParentChange; //in case if early parent is null 

	/**
	 * MAX_VALUE differs from any real request, so the first setDimensions call always applies.
	 */
	float assignedWidth = Float.MAX_VALUE;
	float assignedHeight = Float.MAX_VALUE;

	double marginLeft = 0;
	double marginRight = 0;
	double marginTop = 0;
	double marginBottom = 0;

	/**
	 * Weak keys let the map release a runnable no one else holds; dispose synchronizes on the map
	 * while iterating, as Collections.synchronizedMap requires.
	 */
	Map<Runnable,Timeline> postQueue = Collections.synchronizedMap(new WeakHashMap<Runnable, Timeline>(1));

	/**
	 * With setAnyWay false the bridge is not stored on the node, so getBridge will not find it.
	 */
	public ViewBridge(Node view, boolean setAnyWay) {
		this.view = view;
		if(setAnyWay) {
			setView(view);
		}
	}

	public ViewBridge(Node view) {
		this(view, true);
	}

	private void setView(Node view) {
		view.getProperties().put(NV_BRIDGE, this);
	}

	public static ViewBridge getBridge(Node view) {
		if(view != null) {
			return (ViewBridge)view.getProperties().get(NV_BRIDGE); 
		}else{
			return null;
		}
	}

	/**
	 * A node without a bridge gets one created to fit its type, Pane before Region before plain
	 * Node. The one-argument constructor registers it on the node, so later lookups return the
	 * same bridge.
	 */
	static public ViewBridge convertView(Node view) {
		if(view != null) {
			ViewBridge bridge = (ViewBridge)view.getProperties().get(NV_BRIDGE);
			if(bridge == null) {
				{
					String msg = "ViewBridge.convertView: no bridge is attached to node, creating on the fly, please fix";
					if(AppContext.getInstance() != null) {
						AppContext.getInstance().getLogger().error(ViewBridge.class, msg);
					}else {
						System.err.println(msg);
					}
				}

				if(view instanceof Pane) {
					bridge = new PaneViewBridge((Pane)view);
				}else if(view instanceof Region) {
					bridge = new RegionViewBridge((Region)view);
				}else{
					bridge = new ViewBridge(view);
				}
			}
			return bridge;
		}
		return null;
	}

	public Node getView() {
		return view;
	}

	@Override
	public void setAlpha(float alpha) {
		view.setOpacity(alpha);
	}

	@Override
	public IContainerView getParent() {
		Parent parentNode = view.getParent();
		if(parentNode == null) {
			return null;
		}else{
			ViewBridge parent = ViewBridge.convertView(parentNode);
			// The assert runs only when assertions are enabled; otherwise the cast below is the
			// check.
			assert(parent instanceof IContainerView);
			return (IContainerView)parent;
		}
	}

	@Override
	public void removeFromParent() {
		IContainerView parent = getParent();
		if(parent != null) {
			parent.removeView(this);
		}
	}

	@Override
	public void setPosition(float x, float y) {
		assignedX = x;
		assignedY = y;
		// Negative infinity stands for auto placement and maps to coordinate 0.
		if(x == Float.NEGATIVE_INFINITY) {
			x = 0;
		}
		if(y == Float.NEGATIVE_INFINITY) {
			y = 0;
		}
		view.relocate(x, y);
	}

	public float getPositionX() {
		return assignedX;
	}

	public float getPositionY() {
		return assignedY;
	}

	private void unbindFromParentWidth() {
		Region widthParent = widthBindParent != null ? widthBindParent.get() : null; 
		// If the parent was garbage collected, its listener cannot be removed and only the
		// parent-change listener below is cleared.
		if(widthParent != null) {
			widthParent.widthProperty().removeListener(onParentWidthChange);
			onParentWidthChange = null;
			onParentWidthChangeListener = null;
			widthBindParent = null;
		}
		if(onBindWidthOnParentChange != null) {
			view.parentProperty().removeListener(onBindWidthOnParentChange);
			onBindWidthOnParentChange = null;
		}
	}

	private void bindToParentWidth(DoubleProperty widthProperty) {
		Parent parentObj = view.getParent();
		// Rebinds only when the current parent differs from the bound one. Example: parent width
		// 800 with margins 10 and 20 sets the width to 770 and keeps it in step.
		if(widthBindParent == null || widthBindParent.get() != parentObj) {
			unbindFromParentWidth();
			if(parentObj != null) {
				if(parentObj instanceof Region) {
					final Region parent = (Region)parentObj;
					widthProperty.set(parent.widthProperty().get() - marginLeft - marginRight);
					widthBindParent = new WeakReference<Region>(parent);
					onParentWidthChangeListener = (observable, oldValue, newValue) ->{
						widthProperty.set(newValue.doubleValue() - marginLeft - marginRight);
					};
					onParentWidthChange = new WeakChangeListener<>(onParentWidthChangeListener);
					parent.widthProperty().addListener(onParentWidthChange); 
				}else{
					logError("can't bind to non-region", new Exception("can't bind to non-region"));
				}
			}else{
				// With no parent, the width becomes 0 until a parent appears.
				widthProperty.set(0);
			}
			// unbindFromParentWidth cleared this listener, so it is registered again here. Each
			// parent change calls bindToParentWidth again.
			if(onBindWidthOnParentChange == null) {
				onBindWidthOnParentChange = (observable, oldParent, newParent) -> {
					bindToParentWidth(widthProperty);
				};
				view.parentProperty().addListener(onBindWidthOnParentChange);
			}
		}
	}

	private void unbindFromParentHeight() {
		Region heightParent = heightBindParent != null ? heightBindParent.get() : null; 
		if(heightParent != null) {
			heightParent.heightProperty().removeListener(onParentHeightChange);
			onParentHeightChange = null;
			onParentHeightChangeListener = null;
			heightBindParent = null;
		}
		if(onBindHeightOnParentChange != null) {
			view.parentProperty().removeListener(onBindHeightOnParentChange);
			onBindHeightOnParentChange = null;
		}
	}

	/**
	 * Mirrors bindToParentWidth for height, subtracting the top and bottom margins.
	 */
	private void bindToParentHeight(DoubleProperty heightProperty) {
		Parent parentObj = view.getParent();
		if(heightBindParent == null || heightBindParent.get() != parentObj) {
			unbindFromParentHeight();
			if(parentObj != null) {
				if(parentObj instanceof Region) {
					final Region parent = (Region)parentObj;
					heightProperty.set(parent.heightProperty().get() - marginTop - marginBottom);
					heightBindParent = new WeakReference<Region>(parent);
					onParentHeightChangeListener = (observable, oldValue, newValue) ->{
						heightProperty.set(newValue.doubleValue() - marginTop - marginBottom);
					};
					onParentHeightChange = new WeakChangeListener<>(onParentHeightChangeListener);
					parent.heightProperty().addListener(onParentHeightChange); 
				}else{
					logError("can't bind to non-region", new Exception("can't bind to non-region"));
				}
			}else{
				heightProperty.set(0);
			}
			if(onBindHeightOnParentChange == null) {
				onBindHeightOnParentChange = (observable, oldParent, newParent) -> {
					bindToParentHeight(heightProperty);
				};
				view.parentProperty().addListener(onBindHeightOnParentChange);
			}
		}
	}

	@Override
	public void setDimensions(float width, float height) {
		if(view instanceof Region) {
			Region view = (Region)this.view;
			setDimensions(width, height, view.prefWidthProperty(), view.prefHeightProperty() );
			// In JavaFX, NEGATIVE_INFINITY is USE_PREF_SIZE, so min and max follow the pref sizes
			// set above.
			view.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
			view.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		}else{
			Exception err = new NotImplementedException("setDimensions not implemented for " + this.getClass());
			logError(err.getMessage(), err);
		}
	}

	/**
	 * common code for widget view
	 */
	protected void setDimensions(float width, float height, DoubleProperty widthPropety, DoubleProperty heightProperty) {
		// Does nothing when both values are unchanged. Per axis, -1 binds to the parent, -2 uses
		// the computed size, and a value of 0 or more is fixed. Any other negative value is logged
		// and becomes 0. Example: (300, -1) gives width 300 and a height that follows the parent.
		if(this.assignedWidth != width || this.assignedHeight != height) {
			if(width != -1) {
				double regionWidth; //TODO: to argument 
				if(width >= 0) {
					regionWidth = width;
				}else if(width == -2){
					regionWidth = Region.USE_COMPUTED_SIZE;
				}else{
					logWarning("bad dimension value " + width);
					regionWidth = 0;
				}
				unbindFromParentWidth();
				// A bound JavaFX property throws on set, so any property binding is removed first,
				// along with the parent listeners.
				widthPropety.unbind();
				widthPropety.set(regionWidth);
			}else{
				bindToParentWidth(widthPropety);
			}

			if(height != -1) {
				double regionHeight;
				if(height >= 0) {
					regionHeight = height;
				}else if(height == -2){
					regionHeight = Region.USE_COMPUTED_SIZE;
				}else{
					logWarning("bad dimension value " + height);
					regionHeight = 0;
				}
				unbindFromParentHeight();
				heightProperty.unbind();
				heightProperty.set(regionHeight);
			}else{
				bindToParentHeight(heightProperty);
			}
		}
		// Stored even when unchanged, so the next call compares against the latest request.
		this.assignedWidth = width;
		this.assignedHeight = height;
	}

	public void setUnresctrictedMargins() {
		ContainerView.setMargin(view, null);
	}

	@Override
	public void setMargins(float left, float top, float right, float bottom) {
		// Stored for the parent-size bindings, which subtract them on the next parent size change.
		marginLeft = left;
		marginRight = right;
		marginTop = top;
		marginBottom = bottom;
		// Insets takes top, right, bottom, left, unlike this method's argument order.
		ContainerView.setMargin(view, new Insets(top, right, bottom, left));
	}

	@Override
	public void setPositionAlign(IView.Alignment alignment) {
		setAlignInContainer(alignToPos(alignment));
	}

	protected void setAlignInContainer(Pos align) {
		ContainerView.setAlignment(view, align);
	}

	public Pos alignToPos(IView.Alignment alignment) {
		// CENTER is tested before the null check; null and unlisted values map to null.
		if(IView.Alignment.CENTER.equals(alignment)) {
			return Pos.CENTER;
		}
		if(alignment == null) {
			return null;
		}

		switch(alignment){
			case TOP_LEFT:
				return Pos.TOP_LEFT;

			case BOTTOM_LEFT:
				return Pos.BOTTOM_LEFT;

			case CENTER_LEFT:
				return Pos.CENTER_LEFT;

			case TOP_RIGHT:
				return Pos.TOP_RIGHT;

			case BOTTOM_RIGHT:
				return Pos.BOTTOM_RIGHT;

			case CENTER_RIGHT:
				return Pos.CENTER_RIGHT;

			case TOP_CENTER:
				return Pos.TOP_CENTER;

			case BOTTOM_CENTER:
				return Pos.BOTTOM_CENTER;

			case CENTER:
				return Pos.CENTER;

			default:
				return null;
		}
	}

	@Override
	public void setVisible(boolean visible) {
		view.setVisible(visible);
	}

	public boolean isVisible() {
		return view.isVisible();
	}

	public boolean isDisplayed() {
		// Displayed means managed, meaning the node takes part in the parent's layout.
		return view.isManaged();
	}

	/**
	 * set displayed and placed to screen.
	 * @param displayed
	 */
	public void setDisplayed(boolean displayed) {
		// Hiding also unmanages the node, so it no longer takes layout space.
		view.setManaged(displayed);
		view.setVisible(displayed);
	}

	public void setScale(float sx, float sy) {
		view.setScaleX(sx);
		view.setScaleY(sy);
	}

	public boolean post(final Runnable action) {
		// Always returns true; the action runs later on the JavaFX application thread.
		Platform.runLater(action);
		return true;
	}

	@Override
	public boolean postDelayed(final Runnable action, long delayMs) {
		if (!isDisposed) {
			// One-shot Timeline whose only key frame fires after delayMs on the FX thread. The
			// handler first removes and clears its own map entry, then runs the action.
			Timeline scheduledRun = new Timeline(
				new KeyFrame(
					Duration.millis(delayMs), 
					event -> {
						Timeline timeline = postQueue.remove(action);
						if (timeline != null) {
							timeline.stop();
							timeline.getKeyFrames().clear();
						}
						action.run();
					}, 
					new KeyValue[0]));
			scheduledRun.setCycleCount(1);
			// There is one entry per Runnable, so posting the same action again cancels the
			// earlier Timeline and replaces it in the map.
			removeCallbacks(action);
			postQueue.put(action, scheduledRun);
			scheduledRun.play();

			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean removeCallbacks(final Runnable action) {
		// Returns false when the action had no pending run.
		Timeline scheduledRun = postQueue.remove(action);
		if (scheduledRun != null) {
			scheduledRun.stop();
			scheduledRun.getKeyFrames().clear();
			return true;
		}
		return false;
	}

	@Override
	public void dispose() {
		if(!isDisposed) {
			isDisposed = true;
			// Stops every pending Timeline and clears its frames so no action runs after disposal.
			synchronized (postQueue) {
				if (!postQueue.isEmpty()) {
					for (Timeline schedulerRun : postQueue.values()) {
						schedulerRun.stop();
						schedulerRun.getKeyFrames().clear();
					}
					postQueue.clear();
				}
			}

			// Passing this makes disposeNode skip the bridge lookup for the root node, which is
			// already disposing.
			disposeNode(view, this); //TODO: recursive review
		}
	}

	/**
	 * For child nodes, the bridge stored on the node is disposed, and that dispose recurses into
	 * the child's own subtree. A ContainerView node is then disposed, and every child is visited
	 * in turn. Bridges met again return early through isDisposed.
	 */
	private static void disposeNode(Node nodeView, IView viewBridge) {
		if(viewBridge == null) {
			IView view = getBridge(nodeView);
			if(view != null) {
				view.dispose();
			}//TODO: else set disposed child
		}
		if(nodeView instanceof ContainerView) {
			((ContainerView)nodeView).dispose();
		}
		if(nodeView instanceof Parent) {
			Parent parent = (Parent)nodeView;
			for(Node child:parent.getChildrenUnmodifiable()) {
				disposeNode(child, null);
			}
		}
	}

	@Override
	public void bringToFront() {
		view.toFront();
	}

	/**
	 * default nodes dont have to be prepared.
	 * @param readyCallback
	 * @return true if ready 
	 */
	public boolean prepare(Runnable readyCallback) {
		// Plain nodes are always ready; the callback is not called.
		return true;
	}

}
