/*
 * Defines a widget that owns an ordered list of child widgets and passes each lifecycle call down
 * to them: init, preload, update activation, termination, access marking and load reporting. Each
 * of these runs the container's own step first and then its children in list order. Nested
 * containers repeat this, so a call on the root walks the whole tree depth-first. Download retries
 * for the children go through one shared retry helper, and the result of the children's load check
 * is cached in isLoadingChildrenFinished until a retry clears it.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The content that contains other widgets
 */
public abstract class ContainerWidgetModel<Model extends ContainerWidgetModel<Model>> extends WidgetModel<Model>
{
    /**
     * List of children widgets. Must be accessed via {@link #getChildren() } method
     */
    @Expose
    public List<WidgetModel<?>> children;

    public ContainerWidgetModel()
    {
        children = new ArrayList<WidgetModel<?>>();
    }

    public List<WidgetModel<?>> getChildren()
    {
        return children;
    }

    public static interface IChildrenVisitor<ParamType>
    {
        public void visit(WidgetModel<?> child, ParamType param);
    }

    /**
     * Visits only the direct children, not their descendants, and hands the same param to every
     * visit.
     */
    public <ParamType> void traverseChildren(IChildrenVisitor<ParamType> visitor, ParamType param)
    {
        for (WidgetModel<?> child: getChildren())
            visitor.visit(child, param);
    }

    @Override
    public void init(int order)
    {
        // Guarded so that a second init call does not initialise the children again.
        if (!isInitialized())
        {
            // Pushes the current root and this container as parent down the tree before anything
            // is initialised, so the children can reach both during their own init.
            setRoot(getRoot());
            super.init(order);
            
            for (WidgetModel<?> child: getChildren())
            {
                try
                {
                    child.init(order);
                }
                catch (Exception ex)
                {
                    // One failing child does not stop the rest. Its exception is logged and its
                    // error text is set, and the loop moves on to the next child.
                    logError("failed to initialize child widget", ex);
                    child.setErrorText("Error: " + ex);
                }

            }
        }
    }


    @Override
    public void preload(int order)
    {
        super.preload(order);

        for (WidgetModel<?> child: getChildren())
            child.preload(order);
    }


    @Override
    public void runUpdate()
    {
        super.runUpdate();

        for (WidgetModel<?> child: getChildren())
            child.runUpdate();
    }

    @Override
    public void activateUpdate()
    {
        // The isUpdateActive guard keeps repeated activate or deactivate calls from reaching the
        // children twice.
        if (!isUpdateActive())
        {
            super.activateUpdate();

            for (WidgetModel<?> child: getChildren())
                child.activateUpdate();
        }
    }

    @Override
    public void deactivateUpdate()
    {
        if (isUpdateActive())
        {
            super.deactivateUpdate();

            for (WidgetModel<?> child: getChildren())
                child.deactivateUpdate();
        }
    }

    @Override
    public void terminate()
    {
        super.terminate();
        for (WidgetModel<?> child: getChildren())
            child.terminate();
    }

    /**
     * Tracks failed child downloads across calls. The reset and retry methods below are
     * synchronized on this container when they use it.
     */
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

    @Override
    public synchronized void resetFailedDownloads()
    {
        chidlrenRetry.resetFailedDownloads(getChildren());
    }

    @Override
    public synchronized boolean retryFailedDownloads()
    {
        if(chidlrenRetry.retryFailedDownloads(getChildren()))
        {
            // Clearing the cached flag forces isLoadingElementsFinished to check the children
            // again after retries start.
            isLoadingChildrenFinished = false; // we have some retries - consider loading not finished yet...
            return true;
        }

        return false;
    }

    @Override
    public boolean isCompletelyLoaded()
    {
        return super.isCompletelyLoaded() && chidlrenRetry.isLoadChildrenComplete(getChildren());
    }

    @Override
    public boolean isLoadingElementsFinished()
    {
        // An error counts as finished, so a broken widget never blocks loading. Until this
        // widget's own load completes, the answer is always false.
        if (hasError())
            return true;

        if (!isLoadComplete())
            return false;

        // Once every child reports finished the result is cached, and the children are not asked
        // again until retryFailedDownloads clears the flag.
        if (!isLoadingChildrenFinished)
        {
            boolean isChildrenLoadingFinished = true;

            for (WidgetModel<?> child : getChildren())
                if (!child.isLoadingElementsFinished())
                {
                    isChildrenLoadingFinished = false;
                    break;
                }

            isLoadingChildrenFinished = isChildrenLoadingFinished;
        }

        return isLoadingChildrenFinished;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList)
    {
        super.getLoadingElements(loadingList);

        for (WidgetModel<?> child : getChildren())
            child.getLoadingElements(loadingList);
    }

    @Override
    public void markAccessed()
    {
        super.markAccessed();

        for (WidgetModel<?> child : getChildren())
            child.markAccessed();
    }

    @Override
    public void setRoot(RootWidgetModel root)
    {
        // Each child's setRoot is dispatched dynamically, so child containers pass the root on to
        // their own children as well.
        super.setRoot(root);

        for (WidgetModel<?> child: getChildren())
        {
            child.setRoot(root);
            child.setParent(this);
        }
    }

    @Override
    public Object clone()
    {
        // super.clone gives a copy that still points at this container's list. Replacing it with
        // cloned children means changes to the copy's tree do not touch the original.
        ContainerWidgetModel<?> copy = (ContainerWidgetModel<?>)super.clone();

        copy.children = cloneChildren();

        return copy;
    }

    /**
     * Builds a new list of the same size, filled with each child's clone in the original order.
     */
    public List<WidgetModel<?>> cloneChildren()
    {
        List<WidgetModel<?>> children = getChildren();
        List<WidgetModel<?>> copyChildren = new ArrayList<WidgetModel<?>>(children.size());

        for(WidgetModel<?> child: children)
            copyChildren.add((WidgetModel<?>)child.clone());

        return copyChildren;
    }

}
