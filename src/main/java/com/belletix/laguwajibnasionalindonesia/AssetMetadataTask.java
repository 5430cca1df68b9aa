package com.belletix.laguwajibnasionalindonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	public AssetMetadataTask(TrackInfoCallback callback) {
		super(listener(callback));
	}

	@Override
	protected TrackInfo2 load(AssetFileDescriptor fd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (Exception ignored) {
			}
		}
	}
}
