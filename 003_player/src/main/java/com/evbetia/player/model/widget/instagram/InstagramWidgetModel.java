package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A single Instagram widget. It keeps the photos in a WebMediaCollection and supplies the user
 * picture and label layout through ISocialLayout.
 */
public class InstagramWidgetModel extends WidgetModel<InstagramWidgetModel> implements ISocialLayout {

	/** pattern for inserting user name in user label text */
	public static String USER_NAME_PATTERN = "[user]";

	@Expose
	public String tag;

	@Expose
	public String userId;

	@Expose
	public String userName;

	/** number of entries to fetch */
	@Expose
	public Integer maxEntries = 2;
	/** max days going back */
	@Expose
	public Integer maxDays = 60;

	@Expose
	public Integer itemDuration = 10;

	@Expose
	public Long refreshInterval = 3600000L;

	@Expose
	public InstagramTokenData tokenData = null;

	@Expose
	public String orderBy = InstagramApi.PHOTOS_ORDER_BY_MODIFIED;

	@Expose
	public String userLabelText = USER_NAME_PATTERN;

	@Expose
	public TextFormatData userLabelFormat;

	@Expose
	public Float userPicSize = 10f;

	@Expose
	public Float userOffsetX = 14f;

	@Expose
	public Float userOffsetY = 0f;

	@Expose
	public Boolean showUserPic = true;

	@Expose
	public Boolean showUserLabel = true;

	@Expose
	public String layoutId = "topright";

	InstagramApi instagram;
	WebMediaCollection media;
	String cacheDir;
	String cacheName;
	boolean isUserPicLeft = false;
	boolean isUserPicTop = true;
	long lastUpdateTime = 0L;

	@Override
	public void init(int order) {
		super.init(order);
		if (isValid()) {
			// pre-init user pic position
			initUserLayout();
			// pre-init user label
			if (StringUtils.isEmpty(userLabelText)) {
				userLabelText = USER_NAME_PATTERN;
			}
			// and user label format data
			if(userLabelFormat == null) {
				userLabelFormat = new TextFormatData();
			}
			// TODO take in account left/right position of user pic
			userLabelFormat.verticalAlign = "top";

			instagram = new InstagramApi();
			String url = getUrl();
			// media, cacheDir and cacheName are set only here. They stay null when a handler
			// already exists or no URL was built, which the null checks below allow for.
			if (getUpdateHandler() == null && url != null) {
				String cachePrefix = getCachePrefix();
				// For example, "instagram/w1.user.42/".
				cacheDir = "instagram/" + cachePrefix + "/";
				// itemDuration is in seconds. The default 10 becomes 10000 ms.
				media = new WebMediaCollection("Instagram", cacheDir, getOrder(), itemDuration * 1000);
				media.setSatisfyLoadCompleteCount(2);
				cacheName = cacheDir + "photolist.json";

				InstagramUpdateHandler photoHandler = new InstagramUpdateHandler(this, url, cacheName);
				setUpdateHandler(photoHandler);
				setUpdateInterval(getReloadIntervalMs());
			}
		} else {
			appContext.getLogger().error(this, "no valid instagram data");
		}
	}

	static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramWidgetModel> {

		public InstagramUpdateHandler(InstagramWidgetModel model, String url, String cacheName) {
			super(model, url, cacheName);
		}

		@Override
		protected void onLoadSuccess(String rawContent) throws UpdateException {
			getModel().updatePhotoUrls(rawContent);
		}
	}

	/** determines whether user pic is on left or right and top or bottom;
	 * pre-calculated in init */
	private void initUserLayout () {
		// Any other layoutId, including "bottomright" or an unknown value, puts the picture right
		// and bottom.
		boolean topLeft = StringUtils.equals(layoutId, "topleft");
		boolean topRight = StringUtils.equals(layoutId, "topright");
		boolean bottomLeft = StringUtils.equals(layoutId, "bottomleft");

		isUserPicLeft = topLeft || bottomLeft;
		isUserPicTop = topLeft || topRight;
	}

	private String getCachePrefix() {
		String name;
		if (isByTag()) {
			name = this.getWidgetId() + ".tag." + HttpBinaryUpdateHandler.createShortASCIICacheName(tag);
		} else {
			name = this.getWidgetId() + ".user." + userId;
		}
		return name;
	}

	volatile boolean isPhotosLoadComplete = false;

	/** check mediainfo for new media
	 * 
	 * @param content raw content result string
	 */
	private void updatePhotoUrls(String content) {
		if (isTerminated()) {
			return ;
		}

		// index current media by id to find retained and removed items after the new list is parsed
		List<WidgetModel<?>> existingList = media.copyItems();
		Map<String, SocialImage> existingMap = new HashMap<String, SocialImage> ();
		for (WidgetModel<?> existingItem : existingList) {
			existingItem.markAccessed();
			existingMap.put(((SocialImage)existingItem).getData().getId(), (SocialImage)existingItem);
		}

		List<ISocialData> photos = parsePhotos(content);

		if (photos != null) {
			List<WidgetModel<?>> photoItems = new ArrayList<WidgetModel<?>>();
			int refreshedCount = 0;
			boolean modified = false;
			for (ISocialData photo : photos) {
				// Removing matched ids leaves only the items that are no longer in the result.
				// Those get terminated below.
				SocialImage existingPhoto = existingMap.remove(photo.getId());
				// Only fully loaded items are reused. An item still loading is replaced by a new
				// one and counted as refreshed.
				if (existingPhoto != null && existingPhoto.isCompletelyLoaded()) {
					existingPhoto.getData().assignSocialData(photo);
					photoItems.add(existingPhoto);
					existingPhoto.markAccessed(); // keep this one!
				} else {
					modified = true;
					if (existingPhoto != null) {
						refreshedCount++;
						existingPhoto.deactivateUpdate();
						existingPhoto.terminate();
					}
					SocialImage photoItem = new SocialImage(getRoot().getWidth(), getRoot().getHeight(), getWidth(), getHeight(),
							this, userLabelText.replace(USER_NAME_PATTERN, photo.getUserName()), media.getLabelPrefix(),
							media.getCachePrefix(), photo);
					photoItem.setParent(this);
					photoItem.setRoot(getRoot());
					photoItems.add(photoItem);
					photoItem.init(getOrder());
					photoItem.markAccessed(); // keep this one!
				}
			}

			if (isLogDebug()) {
				int removedCount = existingMap.size();
				int retainedCount = existingList.size() - removedCount;
				// Retained includes refreshed items. For example, 3 existing, 1 removed and 1
				// refreshed with 4 new items gives 2 retained and 2 added.
				int addedCount = photoItems.size() - retainedCount;
				logTrace("instagram photos update: " + addedCount + " added," + removedCount + " removed, " + retainedCount + " retained " + refreshedCount  + " refreshed");
			}
			// remove left over images
			for (SocialImage removed : existingMap.values()) {
				removed.deactivateUpdate();
				removed.terminate();
			}
			// When every photo was reused, the collection is left as it was.
			if (modified) { // avoid update if nothing changed
				// set new widgets to photo collection
				media.updateMediaItems(photoItems, false);
				// reactivate for new items
				media.activateUpdate();
				isPhotosLoadComplete = true;
				// clean cache entries older than 20 minutes
				IContentCacheManager cacheManager = appContext.getCacheManager();
				// Files in the cache dir older than 20 minutes (1,200,000 ms) are cleaned.
				cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir),
						System.currentTimeMillis() - 20 * 60 * 1000, false);
				// TODO mark as modified to show newly updated list?
			}
			// This is also set when nothing changed, so loading can finish after the first
			// successful parse. A failed parse leaves it untouched.
			isPhotosLoadComplete = true;
		}
	}

	@Override
	public void activateUpdate() {
		// Calls go to the collection first, then to the model itself.
		if (media != null) {
			media.activateUpdate();
		}
		super.activateUpdate();
	}

	@Override
	public void deactivateUpdate() {
		if (media != null) {
			media.deactivateUpdate();
		}
		super.deactivateUpdate();
	}

	/** parse result content and return updated list of medias
	 * 
	 * @param content
	 * @return
	 */
	private List<ISocialData> parsePhotos(String content) {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			Long minDate = maxDays > 0 ? System.currentTimeMillis() - maxDays * 24L * 60L * 60L * 1000L : 0L;
			return instagram.parsePhotoResults(content, maxEntries , minDate);
		} catch (Throwable ex) {
			String err = "error parsing Instagram result";
			logError(err, ex);
			dispatchFailure(err, ex);
			return null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
	}

	private int getReloadIntervalMs() {
		// The interval is returned as an int, so values above Integer.MAX_VALUE (about 24.8 days)
		// also fall back.
		if (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE) {
			refreshInterval = 3600000L; // safe fallback on one hour in case bad interval was configured
		}
		return refreshInterval.intValue();
	}

	/** url to fetch list of images from **/
	private String getUrl() {
		String url;
		if (isByTag()) {
			url = instagram.getRecentMediaByTagUrl(tag, tokenData);
		} else
		if (isByUser()) {
			url = instagram.getRecentMediaByUserUrl(null, userId, tokenData);
		} else {
			Exception ex = new Exception("bad instagram data, no tag or user");
			dispatchFailure(ex.getMessage(), ex);
			url = null;
		}
		return url;
	}

	private volatile boolean isLoadingChildrenFinished = false;

	@Override
	public boolean isLoadingElementsFinished() {
		// Once true, the result is cached. Only retryFailedDownloads can clear it again.
		if (!isLoadingChildrenFinished) {
			if ((isPhotosLoadComplete || hasError()) && super.isLoadingElementsFinished() && media != null) {
				isLoadingChildrenFinished = media.isLoadingElementsFinished();
			} else {
				isLoadingChildrenFinished = false;
			}
		}
		return isLoadingChildrenFinished;
	}

	@Override
	public void resetFailedDownloads() {
		if (media != null) {
			media.resetFailedDownloads();
		}
	}

	@Override
	/** retries all pending downloads after they have been reset.
	 * Only call if isLoadingFinished
	 * returns whether there actually are any failed downloads left
	 */
	public boolean retryFailedDownloads() {
		boolean hasFailedDownloads = super.retryFailedDownloads();
		if (!hasFailedDownloads) {
			if (media != null) {
				hasFailedDownloads = media.retryFailedDownloads();
			} else {
				// Without a media collection, failed downloads are reported as remaining.
				hasFailedDownloads = true;
			}
		}
		isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;
		return hasFailedDownloads;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && isPhotosLoadComplete &&
			media != null && media.isCompletelyLoaded();
	}


	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		// if photos are loaded we know which media items are missing and ask them for data, otherwise we ask the photo list for data
		if (super.isLoadingElementsFinished() && media != null) {
			media.getLoadingElements(loadingList);
		} else {
			super.getLoadingElements(loadingList);
		}
	}

	@Override
	public String getDisplayName() {
		return "Instagram";
	}

	public WebMediaCollection getMedia() {
		return media;
	}

	public int getMediaItemDuraiton() {
		return itemDuration;
	}

	@Override
	public void markAccessed() {
		super.markAccessed();
		// The access timestamp of the photo list cache entry is refreshed along with the model.
		if (cacheName != null) {
			AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
		}
		if (media != null) {
			media.markAccessed();
		}
	}

	public boolean isByTag() {
		return tag != null;
	}

	public boolean isByUser() {
		return userId != null;
	}

	public boolean isValid() {
		return isByTag() || isByUser();
	}

	@Override
    public String getUserLabelText() {
	    return userLabelText;
    }

	@Override
    public TextFormatData getUserLabelFormat() {
	    return userLabelFormat;
    }

	@Override
    public Float getUserPicSize() {
	    return userPicSize;
    }

	@Override
    public Float getUserOffsetX() {
	    return userOffsetX;
    }

	@Override
    public Boolean getShowUserPic() {
	    return showUserPic;
    }

	@Override
    public Boolean getShowUserLabel() {
	    return showUserLabel;
    }

	@Override
    public String getLayoutId() {
	    return layoutId;
    }

	@Override
    public boolean isUserPicLeft() {
	    return isUserPicLeft;
    }

	@Override
    public boolean isUserPicTop() {
	    return isUserPicTop;
    }

	@Override
    public Float getUserOffsetY() {
	    return userOffsetY;
    }

}
