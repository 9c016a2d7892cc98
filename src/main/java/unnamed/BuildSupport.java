package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

/**
 * Shared state and helpers of an installer build.
 */
public class BuildSupport {
   /** The build's work folder. */
   public static String workDir = new File(System.getProperty("java.io.tmpdir"), "IABuild").getPath();

   /**
    * The map's keys, sorted.
    */
   public static Vector<String> sortedDestinationKeys(Map<?, ?> destinations) {
      Vector<String> keys = new Vector<>();
      for (Object key : destinations.keySet()) {
         keys.add(String.valueOf(key));
      }
      // Keys are sorted as strings, so "10" comes before "2"; bundles are archived in this order.
      Collections.sort(keys);
      return keys;
   }
}
