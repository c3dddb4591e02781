/*
 * A StackPane whose layout can be suspended, which reports its rounded size to an ISizeable
 * listener and lets children with a bridge override their stacked position. Each layout pass first
 * notifies the listener of a size change, then lets StackPane place the children, then moves each
 * managed child whose bridge gives an explicit X or Y.
 */
package com.evbetia.player.platform.impl.ui.view;

import com.evbetia.player.platform.impl.ui.bridge.PaneViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class ContainerView extends StackPane implements ISuspendableView
{

	public static class ContainerViewBridge extends PaneViewBridge implements IContainerView
	{
		public ContainerViewBridge(ContainerView containerView)
		{
				super(containerView);
			}



	}

		final String name;

		public ContainerView(String name) {
				this.name = name;
			}

		protected ContainerViewBridge containerBridge = new ContainerViewBridge(this);

	public IContainerView getContainerBridge()
	{
			return containerBridge;
		}

	private boolean isSuspendLayout = false;
	private boolean performingLayout = false;

	@Override
	public boolean suspendLayout(boolean suspend)
	{
			// Returning the previous state lets a caller restore it afterwards, which keeps nested
			// suspend and resume pairs correct.
			boolean wasSuspended = isSuspendLayout;
			isSuspendLayout = suspend;
			return wasSuspended;
		}

	@Override
	public boolean isLayoutSuspended()
	{
			return isSuspendLayout;
		}

	@SuppressWarnings("unused")
	@Override
	public void requestLayout()
	{
			// Requests are dropped, not queued, while suspended, so resuming does not by itself
			// lay the pane out again.
			if (performingLayout || isSuspendLayout) {
					return;
				}
			super.requestLayout();
		}

	@SuppressWarnings("unused")
	@Override
	protected void layoutChildren()
	{
			if (performingLayout || isSuspendLayout) {
						return;
				}
			// The flag makes requestLayout and nested layoutChildren calls made during this pass
			// return early.
			performingLayout=true;


			// fire resize on this
			if (resizeListener != null) {
						int curWidth = (int) Math.round(getWidth());
						int curHeight = (int) Math.round(getHeight());
						// Sizes are rounded before comparing, so a width going from 100.4 to 100.6
						// notifies 101, while 100.2 to 100.4 stays 100 and notifies nothing.
						if ((curWidth != lastNotifiedWidth || curHeight != lastNotifiedHeight) && resizeListener != null)
								resizeListener.setSize(curWidth, curHeight);
						lastNotifiedWidth = curWidth;
						lastNotifiedHeight = curHeight;
			}

				super.layoutChildren();

				List<Node> managed = this.getManagedChildren();

				for (Node node : managed) {
						ViewBridge nodeBridge = ViewBridge.getBridge(node);
						if (nodeBridge != null) {
								// POSITION_AUTO keeps the StackPane's aligned position on that
								// axis; any other value replaces it.
								if (nodeBridge.getPositionX() != ViewBridge.POSITION_AUTO) node.setLayoutX(nodeBridge.getPositionX());
								if (nodeBridge.getPositionY() != ViewBridge.POSITION_AUTO) node.setLayoutY(nodeBridge.getPositionY());
							}
					}

				performingLayout=false;
		}

	int lastNotifiedWidth = 0;
	int lastNotifiedHeight = 0;

	ISizeable	resizeListener = null;

	public void setResizeIntListener(ISizeable resizeListener)
	{
			this.resizeListener = resizeListener;
		}

	public void dispose()
	{
		}
}
