/*
 * Concrete group widget with no properties of its own, so assigning properties copies only what
 * the base group copies.
 */
package com.evbetia.player.model.widget.base;

public class GroupWidgetModel extends GroupWidgetModelBase<GroupWidgetModel>
{
    @Override
    public void assignPropertiesTo(GroupWidgetModelBase<?> otherGroup)
    {
        // no extra properties here...
    }
}
