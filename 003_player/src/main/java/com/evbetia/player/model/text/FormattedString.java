/*
 * Defines a character sequence that carries styling over ranges given by start and end indices
 * (colour, size, font, underline, style and alignment) and exposes the result as render blocks.
 * FormatRenderBlock pairs a text with its range, and its set method lets a block be reused for a
 * new range.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.model.widget.base.font.FontManager;

public interface FormattedString extends CharSequence {
    void setTextColor(int start, int end, int color);

    /**
     * Unlike the other overloads, the start index comes first and the end index last, with alpha
     * and color in between.
     */
    void setTextColor(int start, float alpha, int color, int end);

    void setFontSize(int start, int end, int textSize);

    void setFontFamily(String family, boolean bold, boolean italic, FontManager mgr, int start, int end);

    void setUnderline(int start, int end);

    void setTextStyle(boolean bold, boolean italic, int start, int end);

    void setAlign(String align, boolean RTL, int start, int end);
    
    
    FormatRenderBlock[] getRenderBlocks();

    /**
     * Encapsulates a rendered section of text
     * @param csq
     * @param start
     * @param end
     * @return
     */
    FormatRenderBlock createRenderBlock(CharSequence csq, int start, int end);
   
    /**
     * Holds one rendered text block for rendering
     */
    class FormatRenderBlock {
        int start;
        int end;
        CharSequence blockText;

        public FormatRenderBlock(CharSequence blockText,int start, int end) {
            this.start=start;
            this.end=end;
            this.blockText = blockText;
        };
        
        
        /**
         * Overwrites all three fields, so one block object can be refilled instead of creating a
         * new one.
         */
        public void set(CharSequence charSequence, int start, int end) { 
            this.blockText = charSequence;
            this.start=start;
            this.end=end;
            }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public CharSequence getText() {
            return blockText;
        }
    }
}
