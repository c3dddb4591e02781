/*
 * Declares a callback that processes one cache entry plus extra targets, and a composite that
 * passes each call on to several such callbacks.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Interface for callback receiving jobs to process cache entries.
 *
 */
public interface IMediaProcessor {

    void processMedia(IAppContext appContext, String cacheName, Set<String> additionalTargets);

    public static class MediaProcessorList implements IMediaProcessor {

        List<IMediaProcessor> mediaProcessorList = new ArrayList<IMediaProcessor>(1);
        IMediaProcessor mediaProcessor;

        public MediaProcessorList() {
        }

        public MediaProcessorList(IMediaProcessor preprocessor) {
            this.add(preprocessor);
        }

        @Override
        public void processMedia(IAppContext appContext, String cacheName, Set<String> additionalTargets) {
            // mediaProcessor holds the first processor added. With one entry it is called
            // directly, with more each entry is called in insertion order, and with none the call
            // does nothing.
            if (null != mediaProcessor) {
                if (mediaProcessorList.size() == 1) {
                    mediaProcessor.processMedia(appContext, cacheName, additionalTargets);
                } else {
                    for (IMediaProcessor preprocessor : mediaProcessorList) {
                        preprocessor.processMedia(appContext, cacheName, additionalTargets);
                    }
                }
            }
        }

        /**
         * Duplicates are kept, so a processor added twice runs twice.
         */
        public void add(IMediaProcessor preprocessor) {
            if (null == mediaProcessor) {
                mediaProcessor = preprocessor;
            }
            mediaProcessorList.add(preprocessor);
        }
    }
}
