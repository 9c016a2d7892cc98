package unnamed;

import java.io.File;

/**
 * A file of an installer build.
 */
public class BuildFile extends File {
   public BuildFile(String path) {
      super(path);
   }

   public BuildFile(String parent, String child) {
      super(parent, child);
   }

   public BuildFile(File parent, String child) {
      super(parent, child);
   }
}
