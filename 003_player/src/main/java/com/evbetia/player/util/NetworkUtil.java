package com.evbetia.player.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil
{
    private static final NetworkUtil INSTANCE = new NetworkUtil();

    public static NetworkUtil instance()
    {
        return INSTANCE;
    }

    /**
     * Reverse lookup of the address; the ip itself comes back when it has no host name.
     */
    public String getHostName(String ip)
    {
        try
        {
            return InetAddress.getByName(ip).getHostName();
        }
        catch (UnknownHostException e)
        {
            return ip;
        }
    }
}
