package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the localized InfoPlist.strings of an app bundle: its name, copyright and versions.
 */
public class InfoPlistStringsWriter {
   /**
    * Unset fields stay empty, so every key is always written, with "" as its value.
    */
   private String bundleName = "";
   private String copyright = "";
   private String shortVersion = "";
   private String version = "";

   public void setBundleName(String bundleName) {
      this.bundleName = bundleName;
   }

   public void setCopyright(String copyright) {
      this.copyright = copyright;
   }

   public void setShortVersion(String shortVersion) {
      this.shortVersion = shortVersion;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   /**
    * Writes the lines; the stream is left open.
    */
   public void write(OutputStream stream) throws IOException {
      String lines = line("CFBundleName", this.bundleName) + line("NSHumanReadableCopyright", this.copyright)
            + line("CFBundleShortVersionString", this.shortVersion) + line("CFBundleVersion", this.version);
      stream.write(lines.getBytes(StandardCharsets.UTF_8));
      stream.flush();
   }

   private static String line(String key, String value) {
      // Backslashes are escaped before quotes, so the backslashes added for quotes are not
      // doubled. Null becomes "". Example: a"b\ becomes a\"b\\.
      String text = value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
      return key + " = \"" + text + "\";\n";
   }
}
