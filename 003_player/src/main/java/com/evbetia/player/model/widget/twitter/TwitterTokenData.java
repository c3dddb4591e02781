/*
 * Holds the Gson-serialized token that the Twitter widget models pass to request.initToken and
 * OAuth signing.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

public class TwitterTokenData extends ModelData {

    @Expose
    private String token;

    public String getToken() {
        return token;
    }

}
