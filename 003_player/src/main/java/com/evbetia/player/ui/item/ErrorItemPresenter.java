/*
 * Presents an item that failed or cannot be shown, and draws no content of its own. update turns
 * any non-error source into an ErrorItem inside a LOAD_ERROR update. It also fills in the
 * constructor's error text when the item carries none, then hands the result to the base update.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.PlaylistPresenter;

public class ErrorItemPresenter extends PlaylistItemPresenter<ErrorItem> {

    String displayError = null;


    public ErrorItemPresenter(PlaylistPresenter playlistPresenter) {
        super(playlistPresenter);
    }

    public ErrorItemPresenter(PlaylistPresenter playlistPresenter, String error) {
        super(playlistPresenter);
        displayError = error;
    }

    @Override
    public void update(ModelUpdateInfo<? extends ErrorItem> updateInfo) {
        // A source of any other type is replaced by a fresh ErrorItem, so the base class always
        // receives an error model.
        if (!( updateInfo.getRawSource() instanceof ErrorItem)) {

            if (updateInfo.getRawSource() instanceof PlaylistItem) {
                PlaylistItem<?> item = (PlaylistItem)updateInfo.getRawSource();
                // Keeps the failed item's key and its own error text.
                updateInfo = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_ERROR, new ErrorItem(item.getKey(), item.getErrorText()));
            } else {
                // For a source class named X, the key becomes "X" and the text becomes "X: unknown
                // item type".
                updateInfo = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_ERROR,
                        new ErrorItem(updateInfo.getRawSource().getClass().getSimpleName(), updateInfo.getRawSource().getClass().getSimpleName() + ": unknown item type"));
            }
        }
        // Only an item without an error gets displayError, which is null when the one-argument
        // constructor was used.
        if (!updateInfo.getSource().hasError()) {
            updateInfo.getSource().setErrorText(displayError);
        }
        super.update(updateInfo);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends ErrorItem> updateInfo) {

    }

}
