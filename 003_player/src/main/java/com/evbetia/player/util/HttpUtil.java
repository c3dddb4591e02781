/*
 * Parses URL query strings into ordered key-value maps and splits a full URL into a java.net.URL
 * plus its query parameters. parseUrl cuts at the first '?' and hands the rest to
 * parseRawQueryParameters, which copies parseQueryParameters' string map into an Object map.
 * UrlData.toString joins the two back together. Decoding uses URLDecoder with UTF-8.
 */
package com.evbetia.player.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpUtil
{
    public static Map<String, String> parseQueryParameters(String query)
    {
        return parseQueryParameters(query, true);
    }

    public static Map<String, String> parseQueryParameters(String query, boolean decode)
    {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        // Splitting "a=1&&b" on '&' yields three pieces; the empty middle piece is skipped below.
        final String[] pairs = query != null ? query.split("&") : new String[0];
        for (String pair : pairs)
        {
            if (pair != null && pair.length() > 0)
            {
                int idx = pair.indexOf("=");
                // Only the first '=' splits: "a=1=2" gives key "a" and value "1=2", "b" alone maps
                // to "", and "=x" with an empty key is dropped. A repeated key keeps its first
                // position but takes the last value.
                if (idx > 0)
                    queryPairs.put(decode ? HttpUtil.decodeUrl(pair.substring(0, idx)) : pair.substring(0, idx), decode ? HttpUtil.decodeUrl(pair.substring(idx + 1)) : pair.substring(idx + 1));
                else if (idx != 0)
                    queryPairs.put(decode ? HttpUtil.decodeUrl(pair) : pair, "");
            }
        }
        return queryPairs;
    }

    public static Map<String, Object> parseRawQueryParameters(String query, boolean decode)
    {
        Map<String, Object> queryPairs = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> entry : parseQueryParameters(query, decode).entrySet())
            queryPairs.put(entry.getKey(), entry.getValue());
        return queryPairs;
    }

    public static class UrlData
    {
        public URL url;
        public Map<String, Object> queryParameters;

        @Override
        public String toString()
        {
            StringBuilder dataStr = new StringBuilder();
            dataStr.append(url);
            // Values are printed through their toString and are not re-encoded, so decoded text is
            // written as it stands.
            if (queryParameters != null && !queryParameters.isEmpty())
            {
                dataStr.append("?");
                for (Map.Entry<String, Object> entry : queryParameters.entrySet())
                {
                    dataStr.append(entry.getKey());
                    dataStr.append("=");
                    dataStr.append(entry.getValue());
                    dataStr.append("&");
                }
                // Removes the '&' the loop leaves after the last pair.
                dataStr.setLength(dataStr.length() - 1);
            }
            return dataStr.toString();
        }
    }

    public static UrlData parseUrl(String url, boolean decodeParameters) throws MalformedURLException
    {
        UrlData urlData = new UrlData();
        Map<String, Object> queryParams;

        // Only the first '?' splits, so any later '?' stays inside the query text.
        int qIndex = url.indexOf('?');
        if (qIndex >= 0)
        {
            String query = url.substring(qIndex + 1);
            url = url.substring(0, qIndex);
            queryParams = parseRawQueryParameters(query, decodeParameters);
        }
        else
            queryParams = Collections.emptyMap();

        // Rejects an unknown protocol with MalformedURLException, after the query has already been
        // parsed.
        urlData.url = new URL(url);
        urlData.queryParameters = queryParams;

        return urlData;
    }

    public static String decodeUrl(String url)
    {
        try
        {
            // Null and empty input come back unchanged; URLDecoder turns '+' into a space and %XX
            // sequences into UTF-8 characters, and a malformed escape surfaces as a
            // RuntimeException wrapping the cause.
            return url != null && url.length() > 0 ? URLDecoder.decode(url, "UTF-8") : url;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
