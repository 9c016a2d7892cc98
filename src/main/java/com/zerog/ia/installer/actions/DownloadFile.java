package com.zerog.ia.installer.actions;

import com.zerog.ia.installer.util.VariableManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of the Download File action that its downloaders read and set.
 */
public class DownloadFile {

	public VariableManager variableResolver = VariableManager.getInstance();
	public String indeterminateDialogText = "Downloading ";

	private int protocol;
	private long sizeSelf;
	private String fileNameWhichIsGoingDownloaded;
	/**
	 * With the prompt on, an existing file is asked about; with it off, shouldDownload decides.
	 */
	private boolean shouldShowDialog = true;
	/**
	 * Defaults to true, so an existing file is overwritten unless an answer says otherwise.
	 */
	private boolean shouldDownload = true;
	private boolean flagForFtpLoginException;
	private List<File> installedResources = new ArrayList<File>();

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public long getSizeSelf() {
		return sizeSelf;
	}

	public void setSizeSelf(long sizeSelf) {
		this.sizeSelf = sizeSelf;
	}

	public String getFileNameWhichIsGoingDownloaded() {
		return fileNameWhichIsGoingDownloaded;
	}

	public void setFileNameWhichIsGoingDownloaded(String fileNameWhichIsGoingDownloaded) {
		this.fileNameWhichIsGoingDownloaded = fileNameWhichIsGoingDownloaded;
	}

	public boolean isShouldShowDialog() {
		return shouldShowDialog;
	}

	public void setShouldShowDialog(boolean shouldShowDialog) {
		this.shouldShowDialog = shouldShowDialog;
	}

	public boolean isShouldDownload() {
		return shouldDownload;
	}

	public void setShouldDownload(boolean shouldDownload) {
		this.shouldDownload = shouldDownload;
	}

	public boolean isFlagForFtpLoginException() {
		return flagForFtpLoginException;
	}

	public void setFlagForFtpLoginException(boolean flagForFtpLoginException) {
		this.flagForFtpLoginException = flagForFtpLoginException;
	}

	/**
	 * Asks the user whether to overwrite the existing file, and sets shouldDownload from the answer.
	 */
	public void checkExistenceOfTheFile() {
		// The prompt goes to the console, and the answer is read from standard input.
		System.out.print("The file " + fileNameWhichIsGoingDownloaded + " exists. Overwrite it? (y/n) ");
		System.out.flush();
		StringBuilder answer = new StringBuilder();
		try {
			int c;
			// Reads up to the newline or end of input. A trailing carriage return is removed by
			// the trim below.
			while ((c = System.in.read()) != -1 && c != '\n') {
				answer.append((char) c);
			}
		} catch (IOException e) {
			// no answer: keep the file
		}
		// Only "y" or "yes", in any case, overwrites. Anything else, including empty input or end
		// of stream, keeps the file. The flag stays set for later checks.
		String reply = answer.toString().trim().toLowerCase();
		setShouldDownload(reply.equals("y") || reply.equals("yes"));
	}

	/**
	 * Records the file among the action's installed resources, for the uninstaller.
	 */
	public void addResourcesToRegistry(File file) {
		// Only records the file; the list is returned live by getInstalledResources.
		installedResources.add(file);
	}

	public List<File> getInstalledResources() {
		return installedResources;
	}
}
