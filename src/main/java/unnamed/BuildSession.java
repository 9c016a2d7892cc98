package unnamed;

import com.zerog.ia.installer.BuildSettings;
import com.zerog.ia.installer.Installer;

import java.util.ArrayList;
import java.util.List;

/**
 * One build of an installer project: the Installer, its build settings and the errors reported.
 */
public class BuildSession {
   private final Installer installer;
   /**
    * Every error reported in this build, in order; getErrors returns this same list, not a copy.
    */
   private final List<String> errors = new ArrayList<>();

   public BuildSession(Installer installer) {
      this.installer = installer;
   }

   public Installer getInstaller() {
      return this.installer;
   }

   public BuildSettings getBuildSettings() {
      return this.installer.getBuildSettings();
   }

   /**
    * Logs the error to the build log and keeps it.
    */
   public void reportError(Exception e, String message) {
      // The text is the message plus the exception's toString, e.g. "Could not build:
      // java.io.IOException: no space".
      String error = message + ": " + e;
      BuildLog.getInstance().log(error, true);
      this.errors.add(error);
   }

   public List<String> getErrors() {
      return this.errors;
   }
}
