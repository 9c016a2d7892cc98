package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the Info.plist of an app bundle as an XML property list, one key at a time
 * between begin() and end().
 */
public class InfoPlistWriter {
   private final OutputStream stream;
   private final boolean leaveOpen;
   private Writer writer;

   public InfoPlistWriter(OutputStream stream, boolean leaveOpen) {
      this.stream = stream;
      this.leaveOpen = leaveOpen;
   }

   /**
    * Must be called before any put or end: the writer is created here.
    */
   public void begin() throws IOException {
      this.writer = new OutputStreamWriter(this.stream, StandardCharsets.UTF_8);
      this.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      this.writer.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
      this.writer.write("<plist version=\"1.0\">\n<dict>\n");
      // These two keys are always written before any key the caller adds.
      putString("CFBundleInfoDictionaryVersion", "6.0");
      putString("CFBundlePackageType", "APPL");
   }

   /**
    * The flush is needed even when the stream stays open, because the OutputStreamWriter buffers
    * encoded bytes that would otherwise be lost.
    */
   public void end() throws IOException {
      this.writer.write("</dict>\n</plist>\n");
      this.writer.flush();
      if (!this.leaveOpen) {
         // Closing the writer also closes the underlying stream.
         this.writer.close();
      }
   }

   public void putString(String key, String value) throws IOException {
      this.writer.write("\t<key>" + escape(key) + "</key>\n\t<string>" + escape(value) + "</string>\n");
   }

   public void setBundleName(String name) throws IOException {
      putString("CFBundleName", name);
   }

   public void setExecutable(String executable) throws IOException {
      putString("CFBundleExecutable", executable);
   }

   public void setBundleIdentifier(String identifier) throws IOException {
      putString("CFBundleIdentifier", identifier);
   }

   public void setBundleVersion(String version) throws IOException {
      putString("CFBundleVersion", version);
   }

   public void setGetInfoString(String info) throws IOException {
      putString("CFBundleGetInfoString", info);
   }

   public void setIconFile(String iconFile) throws IOException {
      putString("CFBundleIconFile", iconFile);
   }

   public void setMainNibFile(String nibFile) throws IOException {
      putString("NSMainNibFile", nibFile);
   }

   public void setPrincipalClass(String principalClass) throws IOException {
      putString("NSPrincipalClass", principalClass);
   }

   /**
    * The key by which the authenticator knows the launcher of the same build.
    */
   public void putAuthenticatorKey(String key) throws IOException {
      putString("ZGAuthenticatorKey", key);
   }

   /**
    * The key by which the launcher knows the authenticator of the same build.
    */
   public void putLauncherKey(String key) throws IOException {
      putString("ZGLauncherKey", key);
   }

   private static String escape(String text) {
      if (text == null) {
         return "";
      }
      // "&" is replaced first, so the ampersands of "&lt;" and "&gt;" are not escaped again. Null
      // gives an empty element.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
}
