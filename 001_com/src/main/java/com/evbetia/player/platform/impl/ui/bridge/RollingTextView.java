/*
 * Scrolls a TextFlow horizontally or vertically inside a JavaFX pane, at a speed taken from the
 * format and driven by an AnimationTimer. setContent builds Text nodes from the render blocks.
 * start creates the timer. The timer's first frames measure the laid-out flow and place it just
 * outside the entry edge. Later frames move it by a fixed step, wrap it to the opposite edge, and
 * notify the cycle-end listener. pause and resume only gate the frames. stop discards the timer
 * and clears the position and measured size, so the next start measures again.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.FormattedString;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.text.FormattedTextImpl;
import com.evbetia.player.platform.impl.ui.view.graphics.JfxColorConverter;

import javafx.animation.AnimationTimer;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class RollingTextView extends Pane {

  private TextFlow textView;

  int width;
  int height;

  RollingTextFormatData format;

  /**
   * Stays 0 when the format speed is not positive. In that case startAnimation creates no timer
   * and the text stays still.
   */
  double speedPixelPerSec = 0;

  double translationDelta = 0;

  private boolean isStarted;


  /**
   * Unlike isStarted, which records calls to start, this is true only while a timer exists. It
   * stays false when the speed is 0.
   */
  boolean isAnimationStarted = false;

  boolean isHorisontal;
  boolean isPositiveDirection;

  public RollingTextView(int intWidth, int intHeight, RollingTextFormatData rollingTextFormat) {
    width = intWidth;
    height = intHeight;
    format = rollingTextFormat;

    float speed = format.speed;
    // For example, speed 10 gives 10/(10+10)*60 = 30 px/s, and speed 100 gives 100/11*60 ≈ 545
    // px/s.
    if(speed>0){
      // empirical conversion of the format speed to pixels per second at 60 fps
      speedPixelPerSec = speed / (10+ (100/speed)) * 60;
    }

    textView = new TextFlow();

    textView.setMinSize(1,1);
    textView.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
    textView.setPrefSize(USE_COMPUTED_SIZE,USE_COMPUTED_SIZE);
    textView.setSnapToPixel(false);


    getChildren().add(textView);


    isHorisontal = format.isHorizontal();
    isPositiveDirection = format.isPositiveDirection();

    // In horizontal mode the flow sizes itself to its content, so the text stays on one line. In
    // vertical mode the width is fixed to the view width, so the text wraps and grows downward.
    if(isHorisontal) {
      textView.setPrefWidth(USE_COMPUTED_SIZE);
      textView.setPrefHeight(USE_COMPUTED_SIZE);
    } else {
      textView.setPrefWidth(width);
      textView.setPrefHeight(USE_COMPUTED_SIZE);
    }

  }

  OnCycleEndListener onCycleEndListener = null;
  public void setOnCycleEndListener(OnCycleEndListener listener){
    onCycleEndListener = listener;
  }

  public void setContent(CharSequence formattedContent) {

    // Old Text nodes are removed, so only the latest content is shown.
    textView.getChildren().clear();

    if(formattedContent instanceof FormattedText){

      FormattedString.FormatRenderBlock[] blocks = ((FormattedText)formattedContent).getRenderBlocks();
      for(int i=0;i<blocks.length;i++) {
        FormattedString.FormatRenderBlock block = blocks[i];

        CharSequence blockText = block.getText();

        Text text = new Text();

        if(isHorisontal){
          // A wrapping width of Double.MAX_VALUE keeps each block on one line when scrolling
          // horizontally.
          text.setWrappingWidth(Double.MAX_VALUE);
        } else {
          text.setWrappingWidth(width);
        }
        text.setText(blockText.toString());

        setTextFormat(text, block);

        textView.getChildren().add(text);

      }
    } else {
      // A plain CharSequence gets one Text with the default font and fill; no format is applied.
      Text text = new Text();
      text.setText(formattedContent.toString());
      textView.getChildren().add(text);
    }

    // For the negative direction the content is placed at the far edge right away. For the
    // positive direction the timer sets the position once the content is measured.
    if(!isPositiveDirection){
      if (isHorisontal) {
        currentTranslationX = width;
        textView.setTranslateX(currentTranslationX);
      } else {
        currentTranslationY = height;
        textView.setTranslateY(currentTranslationY);
      }
    }

  }

  /**
   * Applies the format only if the block's CharSequence is a FormattedTextImpl or FormattedTextImpl.FormattedStringImpl.
   */
  public static void setTextFormat(Text text, FormattedString.FormatRenderBlock block) {

    FontManager fontManager = null;
    TextFormatData textFormat = null;

    CharSequence blockContent = block.getText();
    if(blockContent instanceof FormattedTextImpl) {
      fontManager = ((FormattedTextImpl)blockContent).testDebugFontMan;
      textFormat = ((FormattedTextImpl)blockContent).testDebugFormat;

    } else if(blockContent instanceof FormattedTextImpl.FormattedStringImpl) {
      fontManager = ((FormattedTextImpl.FormattedStringImpl)blockContent).testDebugFontMan;
      textFormat = ((FormattedTextImpl.FormattedStringImpl)blockContent).testDebugFormat;
    }

    // Blocks with no format leave the Text unchanged. A missing font manager is logged and
    // replaced by a new default FontManager.
    if(textFormat!=null){
      if(fontManager == null){
        AppContext.logger().warn(RollingTextView.class,"no font manager!");
        fontManager = new FontManager();
      }

      setTextFormat(text, fontManager, textFormat, true, true, true);
    }


  }

  public static void setTextFormat(Text text, FontManager fontManager,
                                   TextFormatData textFormat,
                                   boolean enableFontSupport, boolean isDisablePadding, boolean enableLineAdjustment) {

    if(textFormat.fontSize!=null && enableFontSupport){
    }

    // The default size of 22 is written into the passed format object itself, so the caller's
    // format keeps it afterward.
    if (textFormat.fontSize == null) {
      textFormat.fontSize = 22;
    }


    Font f = TextViewBridge.getFont(fontManager,
                  textFormat.fontFamily, //family
                  textFormat.fontSize, //size
                  textFormat.isBold(), //bold
                  textFormat.isItalic()); // italic

    text.setFont(f);

    text.setTextAlignment(TextViewBridge.getAlignment(TextViewBridge.getTextAlignment(textFormat.textAlign)));



    // Color is optional; when present it is applied fully opaque.
    if(textFormat.textColor!=null) text.setFill(JfxColorConverter.getColor(textFormat.textColor,1));

  }




  /**
   * Calling start again while already started does nothing, so showing new content with a restart
   * requires a stop first.
   */
  public void start() {
    if (!isStarted) {
      isStarted = true;
      startAnimation();
    }
  }

  /**
   * isPaused is not touched here, so a paused view is still paused after stop and start.
   */
  public void stop() {
    if (isStarted) {
      isStarted = false;
      stopAnimation();

      currentTranslationX = 0;
      currentTranslationY = 0;

      contentWidth = 0;
      contentHeight = 0;
    }
  }

  public boolean isStarted() {
    return isStarted;
  }

  boolean isPaused = false;
  /**
   * Only sets a flag. The timer keeps firing, and each paused frame resets lastTime, so after
   * resume the first frame re-times and does not move.
   */
  public void pause(){
    isPaused = true;
  }

  public void resume(){
    isPaused = false;
  }


  double currentTranslationX = 0;
  double currentTranslationY = 0;
  double contentWidth;
  double contentHeight;

  AnimationTimer animationTimer;
  private void startAnimation() {
    if (speedPixelPerSec >0 && textView !=null && !isAnimationStarted) {

      isAnimationStarted = true;

      animationTimer = new AnimationTimer() {
        long lastTime = 0;

        public void handle(long now) {


          // Resetting lastTime sends the next active frame through the initialization branch. Once
          // the sizes are known, that branch only records the time.
          if(!isAnimationStarted || isPaused) {
            lastTime = 0;
            return;
          }


          // The step does not depend on the real frame interval; now only marks that timing has
          // begun. For example, 30 px/s gives 30*16/1000 = 0.48 px per frame.
          if(lastTime!=0) {
            // step assumes a fixed 16 ms frame
            double delta = ((speedPixelPerSec * 16) / 1000);
            if (!isPositiveDirection) delta = -delta;


            boolean isCycleEnd = false;

            if (isHorisontal) {
              currentTranslationX = currentTranslationX + delta;
              if (isPositiveDirection) {
                // The text has fully left the right edge. It restarts with its right edge at 0.
                // For example, with width 200 and content width 500, one pass covers 700 px, about
                // 1459 frames at 0.48 px each.
                if (currentTranslationX > width) {
                  currentTranslationX = -contentWidth;
                  isCycleEnd = true;
                }

              } else {
                // The right edge of the text has passed the left edge, so the text re-enters from
                // x = width.
                if (currentTranslationX < (-contentWidth)) {
                  currentTranslationX = width;
                  isCycleEnd = true;
                }
              }


            } else {
              currentTranslationY = currentTranslationY + delta;
              if (isPositiveDirection) {
                if (currentTranslationY > height) {
                  currentTranslationY = -contentHeight;
                  isCycleEnd = true;
                }
              } else {
                if (currentTranslationY < (-contentHeight)) {
                  currentTranslationY = height;
                  isCycleEnd = true;
                }
              }
            }

            // Both axes are set every frame. In horizontal mode Y keeps the centering offset
            // computed at measure time.
            textView.setTranslateX(currentTranslationX);
            textView.setTranslateY(currentTranslationY);

            lastTime = now;

            // The listener runs after the new position is applied. It may stop the view, set new
            // content and start it again from inside this frame.
            if(isCycleEnd && onCycleEndListener!=null){
              onCycleEndListener.onCycleEnd(RollingTextView.this);
            }


          } else { //первая инициализация

            // While measuring fails because layout has not happened yet, lastTime stays 0. The
            // text does not move, and the next frame tries again.
            if(contentWidth>0 && contentHeight>0){

              lastTime = now;

            } else {

              if(measureContent()) {

                if (isPositiveDirection) {
                  if (isHorisontal) {
                    currentTranslationX = -contentWidth;
                    // The text is centered vertically. For example, a pane height of 60 and
                    // content height of 20 give Y = 20.
                    currentTranslationY = (RollingTextView.this.getHeight()-contentHeight)/2;
                  } else {
                    currentTranslationY = -contentHeight;
                  }
                } else {
                  if (isHorisontal) {
                    currentTranslationX = width;
                    currentTranslationY = (RollingTextView.this.getHeight()-contentHeight)/2;
                  } else {
                    currentTranslationY = height;
                  }
                }
              }
            }

          }


        }
      };

      animationTimer.start();

    }
  }

  private boolean measureContent() {

    // Sizes are read again until both exceed 1 px, that is, until the first usable read after
    // construction or stop.
    if(contentWidth<=1 || contentHeight<=1) {
      contentWidth = textView.getWidth();
      contentHeight = textView.getHeight();
    }

    if( contentWidth>1 && contentHeight>1){
      return true;
    }

    return false;
  }

  /**
   * The flag is cleared first, so any frame that still runs returns early. Nulling the timer makes
   * the next start build a new one with lastTime at 0.
   */
  private void stopAnimation() {

    isAnimationStarted = false;

    if (animationTimer != null) {
      animationTimer.stop();
      animationTimer = null;
    }

  }

  public boolean isAnimationStarted() {
    return isAnimationStarted;
  }

  /**
   * Called from AnimationTimer.handle, so it runs on the JavaFX application thread.
   */
  public interface OnCycleEndListener{
    void onCycleEnd(RollingTextView view);
  }

}
