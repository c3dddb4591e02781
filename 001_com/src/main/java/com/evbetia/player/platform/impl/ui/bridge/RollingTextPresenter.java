/*
 * Runs a RollingTextView marquee behind the rolling-text presenter interface. The constructor
 * builds the view, gives it its text and starts it. Later text updates are held back and swapped
 * in only when the view reports the end of a scroll cycle, so a pass in progress is never cut off.
 * The pause state is kept here too, so it can be applied again after each swap.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

public class RollingTextPresenter implements IRollingTextPresenter {

    private RollingTextView marquee;
    /**
     * Holds the latest text until the next cycle end. If several updates arrive before then, each
     * one overwrites the last, and only the final one is shown.
     */
    private CharSequence pendingContent = null;


    int viewWidth;
    int viewHeight;

    RollingTextFormatData rollingFormat;


    public RollingTextPresenter(CharSequence text, final int viewWidth, int viewHeight, PointF scale, RollingTextFormatData rollingFormat) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.rollingFormat = rollingFormat;

        marquee = new RollingTextView(viewWidth, viewHeight, rollingFormat);
        marquee.setContent(text);
        marquee.start();

        marquee.setOnCycleEndListener(new RollingTextView.OnCycleEndListener(){

            @Override
            public void onCycleEnd(RollingTextView view) {
                updateContent();
            }
        });
    }

    /**
     * Called from the cycle-end callback, that is, inside an animation frame. The stop is needed
     * because start does nothing while the view is running. Stop also resets the position and the
     * measured size, so the new text is measured again.
     */
    private void updateContent() {
        if(pendingContent!=null && !terminated) {
            final CharSequence content = pendingContent;
            pendingContent = null;
            marquee.stop();
            marquee.setContent(content);
            marquee.start();
            if(paused) {
                marquee.pause();
            }
        }
    }

    @Override
    public void updateText(CharSequence text) {

        // Null or empty text becomes a single space, so the view always gets a non-empty string to
        // lay out.
        if(text==null || text.length()==0) {
            text = " ";
        }

        pendingContent = text;

    }

    @Override
    public void updateScale(float scaleX, float scaleY) {

    }

    @Override
    public IView getView() {
        return new PaneViewBridge(marquee);
    }

    boolean terminated = false;
    @Override
    public void terminate() {
        if(!terminated) {
            terminated = true;
            if(marquee!=null) marquee.stop();
        }
    }

    /**
     * updateContent reads this flag to pause the marquee again after it restarts it with new
     * content.
     */
    boolean paused = true;
    @Override
    public void resume() {
        paused = false;
        if(marquee!=null) marquee.resume();
    }

    @Override
    public void pause() {
        paused = true;
        if(marquee!=null) marquee.pause();
    }

}
