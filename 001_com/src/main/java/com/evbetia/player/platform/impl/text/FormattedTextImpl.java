/*
 * Builds editable text in a StringBuilder alongside a list of render blocks, each a text with
 * start and end offsets, which callers add and which are carried over when formatted strings are
 * appended or passed to a constructor. The formatting setters record only the latest values in one
 * TextFormatData and one font manager. getRenderBlocks turns the list into an array, cached until
 * a block is added or a formatted string appended. createString freezes the current text and
 * blocks into a FormattedStringImpl, which offers the same setters and block handling over a fixed
 * String.
 */
package com.evbetia.player.platform.impl.text;

import com.evbetia.player.model.text.FormattedString;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormattedTextImpl implements FormattedText {
    StringBuilder content;

    public TextFormatData testDebugFormat=new TextFormatData();
    public FontManager testDebugFontMan;

    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_JUSTIFY = "justify";

    public FormattedTextImpl() {
        content = new StringBuilder();
    }

    public FormattedTextImpl(CharSequence source) {
        content = new StringBuilder(source);
        if(source instanceof FormattedString){
            // Field initializers run before this body, so the empty list from the declaration is
            // replaced by a copy of the source's blocks; the block objects themselves are shared
            // with the source.
            renderBlockList = new ArrayList<>(Arrays.asList(((FormattedString)source).getRenderBlocks()));
        }
    }

    @Override
    public FormattedText insertAt(int pos, CharSequence text) {
        content.insert(pos, text);
        return this;
    }

    @Override
    public FormattedText replaceAt(int start, int end, CharSequence text) {
        content.replace(start, end, text.toString());
        return this;
    }

    @Override
    public void setTextColor(int textColor, int start, int end) {
        // The alpha byte is forced to full: 0x336699 is stored as 0xFF336699.
        testDebugFormat.textColor = textColor | 0xff000000;
    }

    @Override
    public void setTextColor(int textColor, float textAlpha, int start, int end) {
        // Alpha in 0..1 is scaled to a byte and ORed into the top bits: 0x336699 with 0.5 gives
        // (int)127.5 = 127 = 0x7F, so 0x7F336699. Any alpha bits already in textColor are ORed in
        // as well.
        testDebugFormat.textColor = textColor | (((int) (255 * textAlpha)) << 24);
    }

    @Override
    public void setFontSize(int fontSize, int start, int end) {
        testDebugFormat.fontSize=fontSize;
    }

    @Override
    public void setFontFamily(String fontFamily, boolean isBold, boolean isItalic, FontManager fontManager, int start, int end) {
        testDebugFontMan = fontManager;
        testDebugFormat.fontFamily=fontFamily;
        // Bold and italic here overwrite values set earlier by setTextStyle, and the reverse,
        // since both write the same TextFormatData.
        testDebugFormat.setBold(isBold);
        testDebugFormat.setItalic(isItalic);
    }

    @Override
    public void setUnderline(int start, int end) {
    }

    @Override
    public void setTextStyle(boolean isBold, boolean isItalic, int start, int end) {
        testDebugFormat.setBold(isBold);
        testDebugFormat.setItalic(isItalic);
    }

    @Override
    public void setAlign(String align, boolean isRTL, int start, int end) {
        testDebugFormat.textAlign = align;
    }

    /**
     * Array snapshot of renderBlockList; null means stale, and the array is rebuilt on the next
     * getRenderBlocks call.
     */
    FormattedString.FormatRenderBlock[] renderBlocks;

    @Override
    public FormattedString.FormatRenderBlock[] getRenderBlocks() {
        // Callers get the same cached array until the list changes, so an array returned earlier
        // will not show blocks added later.
        if(renderBlocks==null){
            FormattedString.FormatRenderBlock[] bocks = new FormattedString.FormatRenderBlock[renderBlockList.size()];
            renderBlocks = renderBlockList.toArray(bocks);
        }
        return renderBlocks;
    }

    List<FormattedString.FormatRenderBlock> renderBlockList=new ArrayList<>();
    @Override
    public FormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end) {
        FormattedString.FormatRenderBlock renderBlock = new FormattedString.FormatRenderBlock(text, start, end);
        // Clearing the cache before adding makes the next getRenderBlocks include this block.
        renderBlocks = null;
        renderBlockList.add(renderBlock);
        return renderBlock;
    }

    /**
     * The string gets its own copy of the content and of the block list, so later inserts, appends
     * or new blocks on this text do not reach it.
     */
    public FormattedString createString() {
        return new FormattedStringImpl(this);
    }

    /**
     * Counterpart returned by createString; its content is a String fixed at construction, while
     * blocks can still be added through createRenderBlock.
     */
    public static class FormattedStringImpl implements FormattedString {

        public FormattedStringImpl(CharSequence source) {
            content = source.toString();
            // A source that is not a FormattedString leaves the block list empty.
            if(source instanceof FormattedString){
                renderBlockList = new ArrayList<>(Arrays.asList(((FormattedString)source).getRenderBlocks()));
            }
        }

        String content;
        FormattedTextImpl formattedText;

        public TextFormatData testDebugFormat=new TextFormatData();
        public FontManager testDebugFontMan;

        @Override
        public void setTextColor(int textColor, int start, int end) {
            testDebugFormat.textColor = textColor | 0xff000000;
        }

        @Override
        public void setTextColor(int textColor, float textAlpha, int start, int end) {
            testDebugFormat.textColor = textColor | (((int) (255 * textAlpha)) << 24);
        }

        @Override
        public void setFontSize(int fontSize, int start, int end) {
            testDebugFormat.fontSize=fontSize;
        }

        @Override
        public void setFontFamily(String fontFamily, boolean isBold, boolean isItalic, FontManager fontManager, int start, int end) {
            testDebugFontMan = fontManager;
            testDebugFormat.fontFamily=fontFamily;
            testDebugFormat.setBold(isBold);
            testDebugFormat.setItalic(isItalic);
        }

        @Override
        public void setUnderline(int start, int end) {
        }

        @Override
        public void setTextStyle(boolean isBold, boolean isItalic, int start, int end) {
            testDebugFormat.setBold(isBold);
            testDebugFormat.setItalic(isItalic);
        }

        @Override
        public void setAlign(String align, boolean isRTL, int start, int end) {
            testDebugFormat.textAlign = align;
        }

        FormattedString.FormatRenderBlock[] renderBlocks;

        @Override
        public FormattedString.FormatRenderBlock[] getRenderBlocks() {
            if(renderBlocks==null){
                FormattedString.FormatRenderBlock[] bocks = new FormattedString.FormatRenderBlock[renderBlockList.size()];
                renderBlocks = renderBlockList.toArray(bocks);
            }
            return renderBlocks;
        }

        List<FormattedString.FormatRenderBlock> renderBlockList=new ArrayList<>();
        @Override
        public FormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end) {
            FormattedString.FormatRenderBlock renderBlock = new FormattedString.FormatRenderBlock(text, start, end);
            renderBlocks = null;
            renderBlockList.add(renderBlock);
            return renderBlock;
        }
        @Override
        public int length() {
            return content.length();
        }

        @Override
        public char charAt(int index) {
            return content.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return content.subSequence(start, end);
        }

        @Override
        public String toString() {
            return content.toString();
        }
    }


    //region CharSequence, Appendable impl

    @Override
    public int length() {
        return content.length();
    }

    @Override
    public char charAt(int index) {
        return content.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return content.subSequence(start, end);
    }

    @Override
    public Appendable append(char c) {
        content.append(c);
        return this;
    }

    @Override
    public Appendable append(CharSequence csq) {
        content.append(csq);
        // Blocks from a formatted source are added with their offsets unchanged, and the cache is
        // cleared so they appear in the next getRenderBlocks.
        if(csq instanceof FormattedString){
            renderBlockList.addAll(Arrays.asList(((FormattedString)csq).getRenderBlocks()));
            renderBlocks = null;
        }
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) {
        // Computed before appending: a slice character at index i in csq lands at content.length()
        // + (i - start). For example, with 10 chars present and start 4, offset is 6, so a block
        // 5..8 becomes 11..14.
        int offset = content.length() - start;
        content.append(csq, start, end);
        // Only the blocks of csq within the start..end slice are added, moved to where the slice
        // now stands.
        if(csq instanceof FormattedString){
            for (FormattedString.FormatRenderBlock block : ((FormattedString)csq).getRenderBlocks()) {
                // A block partly outside the slice is dropped, not clipped; with start 4 and end
                // 9, a block 3..6 is skipped.
                if (block.getStart() >= start && block.getEnd() <= end) {
                    renderBlockList.add(new FormattedString.FormatRenderBlock(block.getText(), block.getStart() + offset, block.getEnd() + offset));
                }
            }
            renderBlocks = null;
        }
        return this;
    }

    @Override
    public String toString() {
        return content.toString();
    }
    //endregion
}
