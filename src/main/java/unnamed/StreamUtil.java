package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the build.
 */
public class StreamUtil {
   /**
    * Copies everything from in to out, then closes each one whose flag says so.
    */
   public static void copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
      // The finally closes each flagged stream even when the copy or flush throws; if in.close
      // throws, out stays open.
      try {
         in.transferTo(out);
         out.flush();
      } finally {
         if (closeIn) {
            in.close();
         }
         if (closeOut) {
            out.close();
         }
      }
   }
}
