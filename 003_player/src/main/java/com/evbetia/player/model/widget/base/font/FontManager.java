package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.WebMediaCollection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects fonts in runtime.
 * We want to avoid having duplicate entities for same font in case if display uses multiple widgets
 * referencing same font. In order to do so we have to collect available font instances 
 * across all widgets in display.
 *
 */
public class FontManager {

	/**
	 * Adds collection of fonts to processing 
	 * and provides non-model collection to have them downloaded by update manager.
	 */
	public WebMediaCollection addFonts(List<FontReference> fontReferences, IAppContext appContext, 
			WebMediaCollection result) {
		// A null list is rejected. Empty face keys are skipped below.
		if(fontReferences == null){
			throw new RuntimeException("internal error: null font references");
		}
		for(FontReference fontRef: fontReferences){
			// get font entry
			FontEntry fontEntry = getOrCreateFontEntry(fontRef.familyName);
			// Holding the entry lock keeps two widgets that share a family from creating two
			// elements for the same face.
			synchronized(fontEntry){ // synchronize on the font entry while its faces are filled in
				// - regular
				if(!StringUtils.isEmpty(fontRef.regularKey)){
					// The first key seen for a face wins. Keys from later references to a known
					// face are ignored.
					if(fontEntry.regular == null){ // create the face element if it is not known yet
						fontEntry.regular = createFontElement(appContext, fontEntry, fontRef.regularKey, fontRef.familyName, false, false); 
					}
					
					// The existing element is still added, so every caller's collection receives
					// the shared instance.
					result.addMediaItem(fontEntry.regular);
				}
				// - italic
				if(!StringUtils.isEmpty(fontRef.italicKey)){
					if(fontEntry.italic == null){ // create the face element if it is not known yet
						fontEntry.italic = createFontElement(appContext, fontEntry, fontRef.italicKey, fontRef.familyName, true, false); 
					}
					
					result.addMediaItem(fontEntry.italic);
				}
				// - bold
				if(!StringUtils.isEmpty(fontRef.boldKey)){
					if(fontEntry.bold == null){ // create the face element if it is not known yet
						fontEntry.bold = createFontElement(appContext, fontEntry, fontRef.boldKey, fontRef.familyName, false, true); 
					}
					
					result.addMediaItem(fontEntry.bold);
				}
				// - bold & italic
				if(!StringUtils.isEmpty(fontRef.boldItalicKey)){
					if(fontEntry.boldItalic == null){ // create the face element if it is not known yet
						fontEntry.boldItalic = createFontElement(appContext, fontEntry, fontRef.boldItalicKey, fontRef.familyName, true, true); 
					}
					
					result.addMediaItem(fontEntry.boldItalic);
				}
				
			}
		}
		return result;
	}

	/**
	 * Keeps all known faces of a font family.
	 *
	 */
	public static class FontEntry{
		public FontElement regular;
		public FontElement bold;
		public FontElement italic;
		public FontElement boldItalic;
		
		public void resetFailedDownloads(){
			if(regular != null){
				regular.resetFailedDownloads();
			}
			if(bold != null){
				bold.resetFailedDownloads();
			}
			if(italic != null){
				italic.resetFailedDownloads();
			}
			if(boldItalic != null){
				boldItalic.resetFailedDownloads();
			}
		}
		
		public boolean retryFailedDownloads(){
			boolean hasRetry = false;
			// The retry call comes before "||" so that each face is retried even after an earlier
			// one returned true.
			hasRetry = retryFailedDownload(regular) || hasRetry;
			hasRetry = retryFailedDownload(bold) || hasRetry;
			hasRetry = retryFailedDownload(italic) || hasRetry;
			hasRetry = retryFailedDownload(boldItalic) || hasRetry;
			return hasRetry;
		}
		
		public boolean isLoadComplete(){
			return (regular == null || regular.isLoadComplete())
					&& (bold == null || bold.isLoadComplete())
					&& (italic == null || italic.isLoadComplete())
					&& (boldItalic == null || boldItalic.isLoadComplete());
		}
		
		protected boolean retryFailedDownload(FontElement fontElement){
			if(fontElement != null){
				return fontElement.retryFailedDownloads();
			}
			return false;
		}
	}
	
	public FontEntry getFontEntry(String familyName){
		synchronized (fontEntries) {
			WeakReference<FontEntry> fontRf = fontEntries.get(familyName);
			FontEntry entry = fontRf != null ? fontRf.get() : null;
			
			return entry;
		}
	}
	
	
	/**
	 * Falls back to the nearest available face. For example, bold italic tries boldItalic, italic,
	 * bold, then regular. Returns null only when the family is unknown or has no faces.
	 */
	public FontElement getFont(String familyName, boolean isBold, boolean isItalic){
		FontElement result = null;
		FontEntry fontEntry = getFontEntry(familyName);
		if(fontEntry != null){
			if(!isItalic && !isBold){
				// regular
				result = getFirstNonNull(fontEntry.regular, fontEntry.bold, fontEntry.italic, fontEntry.boldItalic);
			} else if(isItalic){
				if(!isBold){
					result = getFirstNonNull(fontEntry.italic, fontEntry.regular, fontEntry.boldItalic, fontEntry.bold);
				} else {
					result = getFirstNonNull(fontEntry.boldItalic, fontEntry.italic, fontEntry.bold, fontEntry.regular);
				}
			} else { // is bold and not italic
				result = getFirstNonNull(fontEntry.bold, fontEntry.regular, fontEntry.boldItalic, fontEntry.italic);
			}
			
		}
		
		return result;
	}
	
	private FontElement getFirstNonNull(FontElement entry1, FontElement entry2, FontElement entry3, FontElement entry4){
		if(entry1 != null){
			return entry1;
		}
		if(entry2 != null){
			return entry2;
		}
		if(entry3 != null){
			return entry3;
		}
		return entry4;
	}
	
	boolean downloadsComplete = false;
	/**
	 * Clears the completion flag so the next retryFailedDownloads scans every entry again.
	 */
	public void resetFailedDownloads(){
		synchronized (fontEntries) {
			downloadsComplete = false;
			for(WeakReference<FontEntry> entry: fontEntries.values()){
				FontEntry fontEntry = entry.get();
				if(fontEntry !=  null){
					fontEntry.resetFailedDownloads();
				}
			}		
		}
	}
	
	public boolean retryFailedDownloads(){
		boolean hasRetry = false;
		synchronized(fontEntries){
			// Once marked complete, no entry is scanned until resetFailedDownloads runs or a new
			// family entry clears the flag.
			if(downloadsComplete){
				return false;
			}
			downloadsComplete = true;
			for(WeakReference<FontEntry> entry: fontEntries.values()){
				FontEntry fontEntry = entry.get();
				if(fontEntry !=  null){
					// The retry is evaluated first so that every entry is retried regardless of
					// earlier results.
					hasRetry = fontEntry.retryFailedDownloads() || hasRetry;
					downloadsComplete = fontEntry.isLoadComplete() && downloadsComplete;
				}
				
			}
			downloadsComplete = hasRetry ? false : downloadsComplete;
		}
		return hasRetry;
	}
	
	/**
	 * Remove from font repository fonts for which we do not have
	 * indirect references from FontElement instances.
	 */
	public void clean(){
		synchronized (fontEntries) {
			Set<String> removedKeys = new HashSet<String>();
			for(Map.Entry<String, WeakReference<FontEntry>> entry: fontEntries.entrySet()){
				if(entry.getValue() == null || entry.getValue().get() == null){
					removedKeys.add(entry.getKey());
				}
			}
			for(String removedKey: removedKeys){
				fontEntries.remove(removedKey);
			}
		}
	}	
	
	/**
	 * Entries are held weakly. Each FontElement keeps its entry through its fontEntry field, so an
	 * entry lives while any of its face elements is reachable. clean() drops the cleared
	 * references.
	 */
	Map<String,WeakReference<FontEntry>> fontEntries = new HashMap<String, WeakReference<FontEntry>>();

	protected FontEntry getOrCreateFontEntry(String familyName) {
		synchronized (fontEntries) {
			WeakReference<FontEntry> fontRf = fontEntries.get(familyName);
			FontEntry entry = fontRf != null ? fontRf.get() : null;
			if(entry == null){
				downloadsComplete = false; // a new font entry is added - downloads are no longer complete
				entry = new FontEntry();
				fontEntries.put(familyName, new WeakReference<FontEntry>(entry));
			}
			return entry;
		}
	}	

	/**
	 * returns font label used to display in UI
	 */
	protected String getFontLabel(FontHolder holder){
		StringBuilder label = new StringBuilder(holder.getFamilyName());
		if(holder.isBold() || holder.isItalic()){
			label.append("(");
			if(holder.isItalic()){
				label.append("i");
			}
			if(holder.isBold()){
				if(!holder.isItalic()){
					label.append("b");
				} else {
					label.append(",b");
				}
			}
			label.append(")");
		}
		return label.toString();
	}

	/**
	 * Stock fonts resolve against the static media base URL, and uploaded fonts through the
	 * creative URL.
	 */
	protected String getFontUrl(FontHolder holder, IAppContext appContext){
		if(holder.isStockFont()){
			return appContext.staticMediaUrl() + holder.getKey();
		} else {
			return appContext.getCreativeUrl(holder.getKey());
		}
	}

	/**
	 * Creates and returns info element describing font face to be used for download.
	 */
	protected FontElement createFontElement(IAppContext appContext, FontEntry entry, String key, String familyName, boolean isItalic, boolean isBold){
		FontHolder holder = createHolder(key, familyName, isItalic, isBold);
		return new FontElement(entry, getFontLabel(holder),
				getFontUrl(holder, appContext),
				holder.isStockFont ? "sys" + holder.getKey() : "cfont/" + holder.getKey(),
				holder);
	}

	/**
	 * Creates and returns platform dependent font holder instance.
	 */
	protected FontHolder createHolder(String key, String familyName, boolean isItalic, boolean isBold){
		// The key must be non-null. addFonts passes only non-empty keys.
		boolean isStockFont = key.startsWith("fonts/");
		return new FontHolder(key, familyName, isStockFont, isItalic, isBold);
	}
}
