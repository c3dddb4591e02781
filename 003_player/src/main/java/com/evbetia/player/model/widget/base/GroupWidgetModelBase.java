package com.evbetia.player.model.widget.base;

/**
 * The base class for all kind of groups (containers).
 */
public class GroupWidgetModelBase<Model extends GroupWidgetModelBase<Model>> extends ContainerWidgetModel<Model>
{
    /**
     * Copies only width and height onto the other group. Its children are left untouched.
     */
    public void assignPropertiesTo(GroupWidgetModelBase<?> otherGroup)
    {
        otherGroup.width = width;
        otherGroup.height = height;
    }
}
