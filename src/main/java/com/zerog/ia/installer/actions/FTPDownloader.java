package com.zerog.ia.installer.actions;

import com.zerog.ia.installer.util.VariableManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

import unnamed.DownloadProgress;
import unnamed.DownloadListener;
import unnamed.InstallLog;

public class FTPDownloader extends AbstractDownloader{

	private String userName=null;
	private String password=null;
	private DownloadFile downloadFile=null;
	private long sizeOfFileFromServer=0L;

	public FTPDownloader(String urlOfTheSite, String destination, String userName, int port, String password, DownloadFile downloadFile) {
		if (!urlOfTheSite.toLowerCase().startsWith("ftp://")) {
            this.setUrl("ftp://" + urlOfTheSite);
        }else {
        	this.setUrl(urlOfTheSite);
        }
        setDestination(destination);
		this.userName=userName;
		this.password=password;
		this.downloadFile=downloadFile;
		setPort(port);
		setUrl(getFormattedUrl(getUrl()));
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public DownloadFile getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(DownloadFile downloadFile) {
		this.downloadFile = downloadFile;
	}
	public long getSizeOfFileFromServer() {
		return sizeOfFileFromServer;
	}

	public void setSizeOfFileFromServer(long sizeOfFileFromServer) {
		this.sizeOfFileFromServer = sizeOfFileFromServer;
	}
	@Override
	public short getDownloaderType(){

		// Protocol 1 maps to type 1 and every other protocol to type 4. performDownload checks for
		// type 4 to decide whether a missing password means connecting without user info.
		if(downloadFile.getProtocol()==1){
			return 1;
		}
		else{
			return 4;
		}
	}

	@Override
	public void checkConnectivity() throws Exception {

		// Only proves that a TCP connection to host and port can be opened. A refused or
		// unreachable connection propagates as an exception, and try-with-resources closes the
		// socket.
		try (Socket client = new Socket()) {
			client.connect(new InetSocketAddress(new URL(getUrl()).getHost(),getSpecifiedPort()));
			InstallLog.info("Connecting to the server " + new URL(getUrl()).getHost() + " with user as "+ getUserName());
		}
	}

	public int getSpecifiedPort() throws MalformedURLException{

		// URL.getPort returns -1 when the URL has no explicit port, which triggers the fallback.
		int port=(new URL(getUrl())).getPort();
		if(port==-1){
			port=getPort() > 0 ? getPort() : 21;
		}
		return port;
	}

	@Override
	public long getSize() throws Exception {
		// Always reports 0; performDownload takes its total from the DownloadFile's own size
		// instead.
		return 0;
	}

	@Override
	public void performDownload(DownloadProgress dp, DownloadFile df) throws Exception {
		// currentCount accumulates across all split paths, so the percentage covers the whole set.
		// No progress is fired when the total is unknown (0 or less).
		long totalBytes = df.getSizeSelf();
		long currentCount = 0;

		fireDownloadStarted();

		BufferedInputStream inb = null;
		URLConnection conn = null;
		String theRemoteURL = null;

		String fullUrl = new URL(getUrl()).getFile();
		// For example, a path of "/a.zip</b.zip" yields the remote paths "/a.zip" and "/b.zip",
		// each saved under its own name in the destination.
		String[] splitFiles = fullUrl.split("<");

		for(int i=0;i<splitFiles.length;i++){
			File remoteFile=new File(splitFiles[i]);
			df.setFileNameWhichIsGoingDownloaded(remoteFile.getName());
			File file=new File(df.variableResolver.substitute(getDestination()) + File.separator + df.getFileNameWhichIsGoingDownloaded());
			boolean isExist=file.exists();
			// The existence dialog is consulted only when a local copy is already there and the
			// DownloadFile asks for the prompt.
			if(df.isShouldShowDialog() && isExist){
				df.checkExistenceOfTheFile();
			}
			// Fetches when the DownloadFile says to download or when there is no local copy yet;
			// otherwise the path is skipped.
			if(df.isShouldDownload() || !isExist){
				Iterator<DownloadListener> it=getListOfListeners().iterator();
				while(it.hasNext()){
					DownloadListener listener=it.next();
					listener.setProgressText(df.indeterminateDialogText+ df.getFileNameWhichIsGoingDownloaded());
				}

				String substitutedUserName=VariableManager.getInstance().substitute(getUserName());
				// User name and password are URL-encoded so characters such as '@' or ':' cannot
				// break the authority part. A null password becomes empty.
				theRemoteURL=new URL(getUrl()).getProtocol()+"://"+ URLEncoder.encode(substitutedUserName) + ":" + URLEncoder.encode(getPassword()==null ? "" : getPassword())+ "@"+ new URL(getUrl()).getHost() + ":"+ getSpecifiedPort()+ splitFiles[i];

				conn=new URL(theRemoteURL).openConnection();

				// For type 4 with no password, the stream is opened from a URL without any user
				// info. Otherwise a failure to open is flagged on the DownloadFile as a login
				// problem and rethrown.
				if(getDownloaderType()==4 && (getPassword()==null || getPassword().equals(""))) {
					inb = new BufferedInputStream(new URL(new URL(getUrl()).getProtocol()+"://"+ new URL(getUrl()).getHost() + ":"+ getSpecifiedPort()+ splitFiles[i]).openStream());
				} else {
					try {
						inb = new BufferedInputStream(conn.getInputStream());
					} catch (IOException exception) {
						df.setFlagForFtpLoginException(true);
						throw exception;
					}
				}

				File downloadedFile;
				String tempDownloadPath= VariableManager.getInstance().substitute(getDestination());
				// The local target is the variable-substituted destination plus the remote file's
				// base name.
				String fileName=VariableManager.getInstance().substitute(tempDownloadPath+File.separator+new File(splitFiles[i]).getName());
				downloadedFile = new File(fileName);
				if (!downloadedFile.exists()) {
					downloadedFile.createNewFile();
				}

				FileOutputStream outputStreamToFile = new FileOutputStream(downloadedFile);
				BufferedOutputStream outb = new BufferedOutputStream(outputStreamToFile, 1024);
				try {
					byte buffer[] = new byte[1024];
					int reallyRead;
					// read returns -1 at end of stream; data is copied in 1024-byte chunks.
					while ((reallyRead = inb.read(buffer, 0, 1024)) >= 0) {
						outb.write(buffer,0,reallyRead);
						currentCount += reallyRead;
						if(totalBytes>0) {
							fireDownloadProgressed(getPercentage(currentCount,totalBytes),dp,df);
						}
					}
					// The file is registered only after the whole stream has been copied without
					// error.
					df.addResourcesToRegistry(downloadedFile);
				} finally {
					outb.close();
					inb.close();
				}
			}
		}
		fireDownloadEnded();
	}

	public String getFormattedUrl(String theUrl){
		try {
			// Rebuilds the URL with an explicit port taken from getSpecifiedPort. If the URL is
			// malformed, the stack trace is printed and the input is returned unchanged.
			return new URL(theUrl).getProtocol()+"://"+ new URL(theUrl).getHost() + ":"+ getSpecifiedPort()+ new URL(theUrl).getFile();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return theUrl;
	}

	@Override
	public Date getModificationDateAtServer(){
		// No server modification date is available, so callers get null.
		return null;
	}
}
