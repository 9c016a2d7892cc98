package unnamed;

import com.zerog.ia.api.pub.IASys;

/**
 * Lines to the install log.
 */
public class InstallLog {
   public static void info(String message) {
      // Uses the same output as log(), with an "[info] " prefix.
      IASys.out.println("[info] " + message);
   }

   public static void log(String message) {
      IASys.out.println(message);
   }
}
