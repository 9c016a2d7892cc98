package unnamed;

/**
 * Follows a download of the Download File action.
 */
public interface DownloadListener {
   void setProgressText(String text);

   void downloadStarted();

   void downloadProgressed(DownloadProgress progress);

   void downloadEnded();
}
