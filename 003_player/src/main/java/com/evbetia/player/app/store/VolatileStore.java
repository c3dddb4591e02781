/*
 * Keeps a set of properties in memory and mirrors it as text in the app's cache manager under
 * cacheKey. The constructor can parse the cached text back in. Each put updates the superclass's
 * map and a second copy, updatedProperties, marks the store modified and schedules save on the
 * update manager. save serializes updatedProperties with SimpleProperties.store and writes the
 * text to the cache, or removes the cache entry once no properties remain. The modified flag and
 * updatedProperties share one lock, and each put schedules another save after releasing it.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.UpdateThreadManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class VolatileStore extends PropertyStore {

    public static class SimpleProperties extends Properties {

        private static final long serialVersionUID = 1L;

        /**
         * Writes bare key=value lines with no header and no date comment, escaped so that load
         * reads them back; every key must be a String or the cast fails.
         */
        public void store (java.io.Writer writer) throws IOException {
            for (Map.Entry<Object, Object> entry : this.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    String key = (String) entry.getKey();
                    writer.write(escape(key, true));
                    writer.write('=');
                    writer.write(escape(value.toString(), false));
                    writer.write('\n');
                }
            }
            writer.flush();
        }

        /**
         * Escapes as Properties.load reads back. Characters outside printable ASCII are written as
         * Unicode escapes, so a reader in ISO-8859-1 also gets them back.
         */
        public static String escape(String s, boolean key) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\f': sb.append("\\f"); break;
                    case '=': case ':': case '#': case '!': sb.append('\\').append(c); break;
                    // Load drops leading whitespace of a value and ends a key at an unescaped
                    // space, so spaces are escaped throughout keys but only in the first position
                    // of values.
                    case ' ': if (key || i == 0) sb.append('\\'); sb.append(c); break;
                    default:
                        if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04X", (int) c));
                        else sb.append(c);
                }
            }
            return sb.toString();
        }

    }

    /**
     * Taken from the superclass's preferences field after construction; it holds what was loaded,
     * and in save it decides whether a cache entry exists to remove.
     */
    Properties loadedProperties;
    SimpleProperties updatedProperties;

    IAppContext appContext;
    String cacheKey;
    ObjectLogger log;
    /**
     * Set by put and cleared by save, both under the updatedProperties lock, so repeated scheduled
     * saves return without writing.
     */
    boolean modified = false;

    public VolatileStore(IAppContext appContext, String cacheKey, boolean load) {
        super((Map) new Properties());
        this.cacheKey = cacheKey;
        log = new ObjectLogger(AppContext.logger(),this, cacheKey);
        this.appContext = appContext;
        updatedProperties = new SimpleProperties();
        loadedProperties = (Properties) (Object) this.preferences;
        if (load) {
            String propContent = appContext.getCacheManager().getCachedString(cacheKey);
            if (propContent != null)  try {
                loadedProperties.load(new StringReader(propContent));
            } catch (Exception ex) {
            }
            // Loaded entries are copied into updatedProperties so the next save writes them back
            // along with new ones; parse errors above are ignored.
            updatedProperties.putAll(loadedProperties);
        }
    }

    public void save() {
        String propContent = null;
        synchronized (this.updatedProperties) {
            if (!modified)
                return;
            // Loaded values and values put since construction are written together.
            if (!updatedProperties.isEmpty()) {
                Writer propWriter = new StringWriter();
                try {
                    updatedProperties.store(propWriter);
                } catch (Exception ex) {
                    log.error("unexpected error while storing properties",ex);
                }
                propContent = propWriter.toString();
            }
            modified = false;
        }
        // Cache I/O runs outside the lock, so puts are not held up by it.
        if (propContent != null && !propContent.isEmpty()) {
            appContext.getCacheManager().store(cacheKey,propContent);
        } else {
            // nothing cached to remove if nothing was loaded
            if (!loadedProperties.isEmpty())
                appContext.getCacheManager().remove(cacheKey);
        }
    }

    protected void saveInBackground() {
        try {
            appContext.getUpdateManager().runUpdate(1,saveTask);
        } catch (Throwable t) {
            AppContext.logger().error(this, "invoke save error",t);
        }
    }

    /**
     * One task instance is reused for every scheduled save.
     */
    private UpdateThreadManager.PriorityTask saveTask = new UpdateThreadManager.PriorityTask(1) {
        @Override
        public void run() {
            VolatileStore.this.save();
        }
    };

    @Override
    public void put(String key, Object value) {
        synchronized (updatedProperties) {
            modified = true;
            super.put(key, value);
            // A null value removes the key from the saved copy, so the next save drops it.
            if (value != null)
                updatedProperties.put(key,value);
            else
                updatedProperties.remove(key);
        }
        saveInBackground();
    }

}
