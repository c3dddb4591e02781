/*
 * Narrows a photo widget's item update so content is shown only after the model reports complete
 * loading and holds media. When loading finished without media, it records a view error unless one
 * is already set. Play end is never reported.
 */
package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.ui.widget.PhotoWidget;

public class PhotoRenderWidget extends PhotoWidget
{
    @Override
    protected void updateItemView(ModelUpdateInfo<? extends PhotoWidgetModel> updateInfo)
    {
        // The cast assumes the widget's model is a PhotoRenderWidgetModel; any other model type
        // throws ClassCastException here.
        final PhotoRenderWidgetModel model = (PhotoRenderWidgetModel) getModel();
        if(model.isCompletelyLoaded())
        {
            if (model.getMedia() != null)
            {
                super.updateItemView(updateInfo);
            }
            else if (!hasError())
            {
                // A missing URL without a default image sets no error at all; a missing URL with a
                // default image means that default failed, which is also logged.
                if (model.getUrl() == null)
                {
                    if (model.hasDefaultImage())
                    {
                        setViewError("default image failed to load");
                        logError("default image failed to load");
                    }
                }
                else
                    setViewError("failed to load media");
            }
        }
    }

    @Override
    protected void reportPlayEnd()
    {
        // play end is not reported by this widget
    }
}
