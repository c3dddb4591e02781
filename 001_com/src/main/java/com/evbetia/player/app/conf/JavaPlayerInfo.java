/*
 * Gives the desktop player its identity and platform description. init must run first: it keeps
 * the context, accepts a stored player id only when its stored signature matches, and otherwise
 * generates and persists a new id. The name getters build on that id and on envConf's preferences,
 * caching results in fields and writing them back to the store. The remaining getters return fixed
 * values or System properties.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.util.win.WinUtil;
import com.evbetia.player.util.NetworkUtil;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class JavaPlayerInfo extends Loggable implements com.evbetia.player.app.conf.IPlayerInfo {

	public static final String PREF_PLAYER_NAME = "playerConf.playerName"; //$NON-NLS-1$
	public static final String PREF_PLAYER_DEFAULT_NAME = "playerConf.defaultPlayerName"; //$NON-NLS-1$
	public static final String PREF_PLAYER_ID = "playerConf.playerId";
	public static final String PREF_PLAYER_SID = "playerConf.playerSd";

	JavaAppContext appContext;
	IEnvConf envConf;

	private String playerId = null;
	String instanceId;
	String playerName;
	String defaultPlayerName;

	/**
	 * The player name is read from envConf's preferences, not from the preferences argument. On a
	 * non-Windows OS the thrown NotImplementedException lands in the catch, so the id becomes
	 * "fwg_" plus the md5 of a random UUID. On Windows it is "fws_" plus the md5 of the machine id
	 * joined with the instance id.
	 */
	public void init( JavaAppContext appContext, IPropertyStore preferences){
		this.appContext = appContext;
		this.envConf = appContext.getEnvConf();

		int[] envSeed = appContext.getEnvSeed();

		playerId = loadPlayerId(preferences, envSeed);
		playerName = envConf.getPreferences().getString(PREF_PLAYER_NAME, null);
		// Reached when no id is stored or loadPlayerId rejected its signature.
		if(StringUtils.isEmpty(playerId)){
			try {
				/* try to generate an id derived from the machine id, otherwise fall back to a random one */
				String machineId;

				if(OsUtil.isWindows()){
					machineId = WinUtil.generateMachineId();
				} else
					throw new NotImplementedException("machine id is not implemented for "+OsUtil.getOsName());

				playerId = "fws_"+Strings.md5(machineId+appContext.getInstanceId());
				logTrace("generated machine playerId="+playerId+" (machineId="+machineId+")");
			} catch (Exception ex){
				logError("can't generate machine id", ex);
				playerId = "fwg_"+Strings.md5(UUID.randomUUID().toString());
				logTrace("generated random playerId="+playerId);
			}

			/* store generated id in any case */
			storePlayerId(preferences, envSeed);
		}

		// The instance id "default" leaves instanceId null.
		if(!"default".equals(appContext.getInstanceId())){
			this.instanceId = appContext.getInstanceId();
		}
	}

	/**
	 * envSeed must hold at least four ints; indices 3, 0 and 1 are used. The signature is the md5
	 * of the string concatenation envSeed[3] + id + envSeed[0] + envSeed[1], and it must match
	 * storePlayerId's formula exactly. Returns null when the id or signature is empty or the
	 * signature differs.
	 */
	private String loadPlayerId(IPropertyStore preferences, int[] envSeed){
		/* verify id signature */
		String loadedPlayerId = preferences.getString(PREF_PLAYER_ID);
		if(!StringUtils.isEmpty(loadedPlayerId)){
			String playerIds = preferences.getString(PREF_PLAYER_SID);
			if(!StringUtils.isEmpty(playerIds)) {
				String sig = Strings.md5(envSeed[3]+loadedPlayerId+envSeed[0]+envSeed[1]);
				if(playerIds.equals(sig)){
					return loadedPlayerId;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same signature formula as loadPlayerId, so a later init accepts the stored id.
	 */
	private void storePlayerId(IPropertyStore preferences, int[] envSeed){
		preferences.putString(PREF_PLAYER_ID, playerId);
		preferences.putString(PREF_PLAYER_SID, Strings.md5(envSeed[3]+playerId+envSeed[0]+envSeed[1]));
		logInfo("stored player id "+playerId);
	}


	@Override
	public String getPlayerId() {
		return playerId;
	}

	public String getPlayerVersion() {
		return "4.1.0.3-a";
	}

	public String getPlayerBrand() {
		return "Signage";
	}

	public String getPlayerType() {
		return "dev";
	}

	/**
	 * The name is cached in the field, then taken from preferences, and only then built and
	 * persisted, so it stays stable across restarts. Shape: host + "_Win_" + "_" + hex CRC32 of
	 * the id. Long.toHexString drops leading zeros, so a CRC of 0x0a1b2c3d gives "a1b2c3d". A
	 * non-default instance id is appended after another "_".
	 */
	@Override
	public String getDefaultPlayerName() {
		/* Default player name: host name, CRC32 of playerId to guarantee uniqueness, instance id if any */

		if(this.defaultPlayerName==null){
			this.defaultPlayerName = envConf.getPreferences().getString(PREF_PLAYER_DEFAULT_NAME, null);
			if(StringUtils.isEmpty(defaultPlayerName)){
				String hostName = null;
				InetAddress locatedAddress = null;

				try {
					// Scans every interface and keeps the last non-loopback IPv4 address found. A
					// SocketException leaves locatedAddress null.
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()) {
								if(inetAddress instanceof Inet4Address){
									locatedAddress = inetAddress;
								}
							}
						} 
					}
				} catch (SocketException e) {
				}

				if(locatedAddress!=null){
					hostName = NetworkUtil.instance().getHostName(locatedAddress.getHostAddress());
				}else{
					// Without an address, the player id is used as the host name.
					hostName = this.playerId;
				}

				defaultPlayerName = hostName+"_Win_";

				// The local variable shadows the field but holds the same value; init must have
				// set a non-null id before this call.
				String playerId = getPlayerId();

				CRC32 crc = new CRC32();
				crc.update(playerId.getBytes(StandardCharsets.UTF_8));
				
				long idCrc = crc.getValue();
				defaultPlayerName = defaultPlayerName+"_"+Long.toHexString(idCrc);

				// append instance id if any
				String instanceId = appContext.getInstanceId();
				if(!("default".equals(instanceId))){
					defaultPlayerName = defaultPlayerName+"_"+instanceId;
				}

				envConf.getPreferences().putString(PREF_PLAYER_DEFAULT_NAME, defaultPlayerName);
			}
		}
		return defaultPlayerName;
	}

	@Override
	public String getPlayerName() {
		// A null or empty name falls back to the default name.
		if(StringUtils.isEmpty(playerName)){
			return getDefaultPlayerName();
		}
		return playerName;
	}

	@Override
	public void setPlayerName(String name) {
		// An empty name deletes the stored preference, so getPlayerName returns the default name
		// again.
		if(!StringUtils.isEmpty(name)){
			playerName=name;
			envConf.getPreferences().putString(PREF_PLAYER_NAME, name);
		} else {
			playerName = null;
			envConf.getPreferences().remove(PREF_PLAYER_NAME);
		}
	}

	public String getDeviceName() {
		return "PC";
	}

	String osName = null;
	public String getOsName() {
		if(osName ==null){
			osName = System.getProperty("os.name");
		}
		return osName;
	}

	String osVersion = null;
	public String getOsVersion() {
		if(osVersion ==null){
			// Joins version and architecture with a space, e.g. "10.0 amd64"; the result is cached
			// after the first call.
			osVersion = System.getProperty("os.version") + " " + System.getProperty("os.arch");
		}
		return osVersion;
	}

	/**
	 * Uses the same address scan as getDefaultPlayerName, but falls back to "localhost".
	 */
	public String getAddressInfo() {
		String hostName = null;
		InetAddress locatedAddress = null;

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if(inetAddress instanceof Inet4Address){
							locatedAddress = inetAddress;
						}
					}
				} 
			}
		} catch (SocketException e) {
		}

		if(locatedAddress!=null){
			hostName = NetworkUtil.instance().getHostName(locatedAddress.getHostAddress());
		}else{
			hostName = "localhost";
		}

		return hostName;
	}

	public String getLicenseKey(String dataKey) {
		return "INVALID";
	}

	public int getCpuCount() {
		return 2;
	}

	public GLInfo getGlInfo() {
		return null;
	}

	GLInfo glInfo = new GLInfo() {
		public String getGlVersion() { return "2.0"; }
		public String getGlVendor() { return "NVidia"; }
		public String getGlRenderer() { return "accelerated"; }
		public String getGlExtensions() { return "unknown"; }
	};

	/**
	 * A null value removes the key instead of storing it.
	 */
	void storeValue(IPropertyStore preferences, String key, String value){
		if(value!=null){
			preferences.putString(key, value);
		} else {
			preferences.remove(key);
		}
	}
}
