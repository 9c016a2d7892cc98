package unnamed;

/**
 * The log of an installer build.
 */
public class BuildLog {
   private static final BuildLog INSTANCE = new BuildLog();

   public static BuildLog getInstance() {
      return INSTANCE;
   }

   /**
    * Errors go to standard error, everything else to standard out.
    */
   public void log(String message, boolean isError) {
      (isError ? System.err : System.out).println(message);
   }
}
