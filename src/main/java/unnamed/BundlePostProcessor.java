package unnamed;

import java.io.File;

/**
 * Gives the files in each Contents/MacOS folder of an unzipped app bundle their run bit back.
 */
public class BundlePostProcessor {
   public void process(String bundlePath) {
      File[] children = new File(bundlePath).listFiles();
      // listFiles gives null for a missing path or a plain file, which ends this branch of the
      // walk.
      if (children == null) {
         return;
      }
      for (File child : children) {
         if (child.isDirectory()) {
            process(child.getPath());
         } else if (child.getParentFile().getName().equals("MacOS") && child.getParentFile().getParentFile().getName().equals("Contents")) {
            // The false argument sets the run bit for every user, not only the owner.
            child.setExecutable(true, false);
         }
      }
   }
}
