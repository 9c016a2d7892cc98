// Does the part of IA's Download File action: fetches files from an FTP server with FTPDownloader.
// java -cp target/classes FtpDownload <host:port/path[<path...]> <destination> <user> <password> [expected bytes]
// The expected bytes, when given, let the listener print percentages.

import com.zerog.ia.installer.actions.DownloadFile;
import com.zerog.ia.installer.actions.FTPDownloader;

import java.io.File;

import unnamed.DownloadListener;
import unnamed.DownloadProgress;

public class FtpDownload {
    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 5) {
            System.err.println("usage: FtpDownload <host:port/path[<path...]> <destination> <user> <password> [expected bytes]");
            System.exit(2);
        }
        DownloadFile downloadFile = new DownloadFile();
        downloadFile.setSizeSelf(args.length == 5 ? Long.parseLong(args[4]) : 0);
        FTPDownloader downloader = new FTPDownloader(args[0], args[1], args[2], 21, args[3], downloadFile);
        downloader.getListOfListeners().add(new DownloadListener() {
            public void setProgressText(String text) {
                System.out.println(text);
            }

            public void downloadStarted() {
                System.out.println("download started");
            }

            public void downloadProgressed(DownloadProgress progress) {
                System.out.println(progress.getFileName() + ": " + progress.getPercent() + "%");
            }

            public void downloadEnded() {
                System.out.println("download ended");
            }
        });
        downloader.checkConnectivity();
        downloader.performDownload(new DownloadProgress(), downloadFile);
        for (File file : downloadFile.getInstalledResources()) {
            System.out.println("wrote " + file + " (" + file.length() + " bytes)");
        }
    }
}
