/*
 * Keeps properties in a SimpleProperties map, optionally loaded from a file at construction, and
 * writes them back to that file. put and remove change the map under its lock, set modified, and
 * queue a save on one shared daemon thread. save copies the map under the lock and writes the copy
 * outside it, so changing the map does not wait for file IO. A failed write sets modified again so
 * a later save retries.
 */
package com.evbetia.player.app.conf;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.PropertyStore;
import com.evbetia.player.app.store.VolatileStore;
import com.evbetia.player.model.update.UpdateThreadManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** PropertyStore backed by a file */
public class PersistentStore extends PropertyStore {

	/** Properties written as plain key=value lines, without header */
	public static class SimpleProperties extends Properties {
		private static final long serialVersionUID = 1L;

		/**
		 * Writes key=value lines, escaped as Properties.load expects but without the header that
		 * Properties.store adds, and skips null values.
		 */
		public void store(Writer writer) throws IOException {
			// Null values are skipped. Keys are cast to String, so another key type would throw
			// ClassCastException.
			for (Map.Entry<Object,Object> entry : this.entrySet()) {
				Object value = entry.getValue();
				if(value!=null){
					String key = (String) entry.getKey();
					writer.write(VolatileStore.SimpleProperties.escape(key, true));
					writer.write('=');
					writer.write(VolatileStore.SimpleProperties.escape(value.toString(), false));
					writer.write('\n');
				}
			}
			writer.flush();
		}
	}

	SimpleProperties properties;
	IAppContext appContext;
	ObjectLogger log;
	final File propertyFile;
	boolean modified = false;

	/**
	 * super and properties share one map object, recovered by casting preferences back. A load
	 * failure is only logged as a warning, leaving the store empty.
	 */
	public PersistentStore(IAppContext appContext, File propertyFile, boolean load) {
		super((Map)new SimpleProperties());

		properties = (SimpleProperties)(Map)super.preferences;
		this.propertyFile = propertyFile;
		log = new ObjectLogger(AppContext.logger(), this );

		this.appContext = appContext;
		if(load){
			try (InputStream in = new BufferedInputStream(new FileInputStream(propertyFile))){
				properties.load(in);
			} catch (Exception ex){
				log.warn("no property file in "+propertyFile);
			}
		}
	}

	/**
	 * writeSync lets only one save write the file at a time. The first modified check returns
	 * early without waiting. The second check, under both locks, covers another save that has
	 * already written in the meantime: two queued saves after two puts yield one write, and the
	 * second save returns here.
	 */
	Object writeSync = new Object();
	public void save(){
		synchronized(properties){
			if(!modified){
				return;
			}
		}
		synchronized(writeSync){
			SimpleProperties propContent = null;
			synchronized(properties){
				if(!modified){
					return;
				}
				propContent = new SimpleProperties();
				propContent.putAll(properties); /* copy under the lock, write the copy outside it */
				modified = false;
			}
			// FileWriter truncates the file and uses the platform default charset.
			try (Writer propWriter = new BufferedWriter(new FileWriter(propertyFile));){
				propContent.store(propWriter);
			} catch(Throwable ex){
				// Re-marking modified makes the next put or save write again.
				synchronized(properties){
					modified = true;
				}
				log.error("unexpected error while storing properties", ex);
			}
		}
	}

	/**
	 * The single static thread is shared by every instance, so queued saves run one at a time.
	 * Being a daemon, it does not keep the JVM alive.
	 */
	static ExecutorService service = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setPriority(Thread.NORM_PRIORITY).setNameFormat("PersistentStore-%d").setDaemon(true).build());

	protected void saveInBackground(){
		try {
			service.execute(saveTask);
		} catch(Throwable ex){
			AppContext.logger().error(this, "invoke save error", ex);
		}
	}

	/**
	 * The same task object is submitted on every change.
	 */
	private UpdateThreadManager.PriorityTask saveTask = new UpdateThreadManager.PriorityTask(1) {
		@Override
		public void run() {
			save();
		}
	};

	@Override
	public void remove(String key){
		synchronized(properties){
			modified = true;
			super.remove(key);
		}
		saveInBackground();
	}

	/**
	 * Properties is a Hashtable and rejects null values, so a null value removes the key instead
	 * of being put.
	 */
	@Override
	public void put(String key, Object val){
		synchronized(properties){
			modified = true;
			super.put(key, val);
			if(val!=null){
				properties.put(key, val);
			} else {
				properties.remove(key);
			}
		}
		saveInBackground();
	}
}
