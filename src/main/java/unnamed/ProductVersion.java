package unnamed;

/**
 * The version and product label of InstallAnywhere, which built the installer.
 */
public class ProductVersion {
   /**
    * Both getters derive from this value.
    */
   private static final String VERSION = "2023";

   public static String getVersion() {
      return VERSION;
   }

   public static String getProductLabel() {
      return "InstallAnywhere " + VERSION;
   }
}
