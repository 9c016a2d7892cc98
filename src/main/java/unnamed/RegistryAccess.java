package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the Windows registry through Windows' reg command, as a Java program can without native code.
 */
public class RegistryAccess {
   /**
    * Created once, on first call, under the class lock.
    */
   private static RegistryAccess instance;

   public static synchronized RegistryAccess getInstance() {
      if (instance == null) {
         instance = new RegistryAccess();
      }
      return instance;
   }

   public boolean createRegistryKey(String key) {
      // /f keeps reg from waiting for a confirmation nobody can give.
      return reg("add", key, "/f") != null;
   }

   /**
    * Sets a REG_SZ value; the name "" is the key's default value.
    */
   public boolean setRegistryKeyValue(String key, String name, String value) {
      // A null or empty name sets the default value through /ve; a null value is written as empty.
      if (name == null || name.isEmpty()) {
         return reg("add", key, "/ve", "/t", "REG_SZ", "/d", value == null ? "" : value, "/f") != null;
      }
      return reg("add", key, "/v", name, "/t", "REG_SZ", "/d", value == null ? "" : value, "/f") != null;
   }

   public boolean deleteRegistryKey(String key) {
      return reg("delete", key, "/f") != null;
   }

   /**
    * Runs reg with the arguments; returns its output, or null when it fails.
    */
   public static String reg(String... arguments) {
      List<String> command = new ArrayList<>();
      command.add("reg");
      command.addAll(Arrays.asList(arguments));
      // Null means reg failed or exited non-zero; the boolean methods map that to false.
      return execute(command.toArray(new String[0]));
   }

   /**
    * Runs a command; returns its output, or null when it can't be run or exits non-zero.
    */
   public static String execute(String... command) {
      try {
         // Merged streams, drained before waitFor, so a full error pipe can't stall the process.
         Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
         }
         if (process.waitFor() != 0) {
            // Failures are logged and give null; nothing is thrown.
            InstallLog.log(String.join(" ", command) + ": " + output.toString().trim());
            return null;
         }
         return output.toString();
      } catch (Exception e) {
         InstallLog.log("Could not run " + String.join(" ", command) + ": " + e.getMessage());
         return null;
      }
   }
}
