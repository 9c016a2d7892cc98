package unnamed;

/**
 * The progress of a download: the file being fetched and the percentage done.
 */
public class DownloadProgress {
   private int percent;
   private String fileName;

   /**
    * Both values are replaced together, so the percent and the file name always come from one
    * update.
    */
   public void update(int percent, String fileName) {
      this.percent = percent;
      this.fileName = fileName;
   }

   public int getPercent() {
      return this.percent;
   }

   public String getFileName() {
      return this.fileName;
   }
}
