package com.zerog.ia.installer.actions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.DownloadListener;
import unnamed.DownloadProgress;

/**
 * Base of the downloaders of the Download File action: where to fetch from, where to
 * write to, and the listeners that follow the progress.
 */
public abstract class AbstractDownloader {

	private String url;
	private String destination;
	private int port;
	/**
	 * Returned live by getListOfListeners; listeners are added through that list.
	 */
	private List<DownloadListener> listOfListeners = new ArrayList<DownloadListener>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public List<DownloadListener> getListOfListeners() {
		return listOfListeners;
	}

	public void fireDownloadStarted() {
		for (DownloadListener listener : listOfListeners) {
			listener.downloadStarted();
		}
	}

	/**
	 * dp is updated with the percentage and the current file name before any listener is called,
	 * so all listeners see the same updated object.
	 */
	public void fireDownloadProgressed(int percent, DownloadProgress dp, DownloadFile df) {
		dp.update(percent, df.getFileNameWhichIsGoingDownloaded());
		for (DownloadListener listener : listOfListeners) {
			listener.downloadProgressed(dp);
		}
	}

	public void fireDownloadEnded() {
		for (DownloadListener listener : listOfListeners) {
			listener.downloadEnded();
		}
	}

	/**
	 * The share of total that is done, from 0 to 100.
	 */
	public int getPercentage(long done, long total) {
		// A zero or negative total yields 0 instead of dividing by zero.
		if (total <= 0) {
			return 0;
		}
		// Computed in long and clamped to 0..100. For example, done 512 of 2048 gives 25, and done
		// 3000 of 2048 gives 100.
		return (int) Math.max(0, Math.min(100, done * 100 / total));
	}

	public abstract short getDownloaderType();

	public abstract void checkConnectivity() throws Exception;

	public abstract long getSize() throws Exception;

	public abstract void performDownload(DownloadProgress dp, DownloadFile df) throws Exception;

	public abstract Date getModificationDateAtServer();
}
