package unnamed;

import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.util.ZGUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

/**
 * Shared state and helpers of the Mac app-bundle build.
 */
public class MacBuildSupport {
   public static final String authenticatorCopyright = "InstallAnywhere Authenticator 1.2";

   /** The bundles whose code signature did not verify. */
   public static List<String> failedSignaturePaths = new ArrayList<>();
   public static boolean signaturesValid = true;

   /**
    * The name under which a file of the project goes into a bundle's Resources: its file name,
    * with what is not a letter, digit, dot, dash or underscore made an underscore.
    */
   public static String toResourceName(String name) {
      // Cuts after the last '/' or '\', whichever is later; with neither, the whole name stays.
      // Example: "dir\sub/My File.txt" gives "My File.txt".
      String fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
      // Each other character, non-ASCII letters too, becomes one underscore: "My File.txt" gives
      // "My_File.txt".
      return fileName.replaceAll("[^A-Za-z0-9._-]", "_");
   }

   /**
    * The path of the PKCS#12 certificate: decoded, then substituted, as the code signing does.
    */
   public static String resolveCertificatePath(String encodedPath) {
      // Null or empty comes back unchanged, with no decoding or substitution.
      if (encodedPath == null || encodedPath.isEmpty()) {
         return encodedPath;
      }
      // Decoding comes before substitution.
      return ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(encodedPath));
   }

   /**
    * The key shared by the authenticator and the launcher of one build: with code signing, the
    * SHA-256 digest of the PKCS#12 certificate in hex; else empty.
    */
   public static String createAuthorizationKey(String certificatePath, String password, boolean codeSign) throws Exception {
      // Without code signing no certificate file is read.
      if (!codeSign) {
         return "";
      }
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(certificatePath)) {
         // A null password opens the store with an empty one.
         keyStore.load(in, password == null ? new char[0] : password.toCharArray());
      }
      Enumeration<String> aliases = keyStore.aliases();
      // The first alias that has a certificate decides the key.
      while (aliases.hasMoreElements()) {
         Certificate certificate = keyStore.getCertificate(aliases.nextElement());
         if (certificate != null) {
            // 32 digest bytes give 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
         }
      }
      throw new IllegalArgumentException("No certificate in " + certificatePath);
   }
}
