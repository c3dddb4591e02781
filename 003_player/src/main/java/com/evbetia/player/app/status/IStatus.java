/*
 * Named status source whose values are returned as a name-keyed map.
 */
package com.evbetia.player.app.status;

import java.util.Map;

public interface IStatus {

    Map<String, Object> getStatusMap();

    String getStatusName();

}
