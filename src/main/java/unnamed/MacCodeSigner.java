package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Signs and verifies app bundles with macOS's codesign, as the identity of a PKCS#12 certificate.
 */
public class MacCodeSigner extends CodeSigner {
   private final String identity;
   private final String keychain;
   /**
    * Empty until verify has run.
    */
   private List<String> verificationOutput = Collections.emptyList();

   /**
    * Loads the PKCS#12 keystore with its password; the identity is the SHA-1 of the certificate
    * whose private key it holds. An empty keychain means codesign's default keychain.
    */
   public MacCodeSigner(String pkcs12Path, String password, String keychain) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
      // The same password opens the store and its private key.
      char[] secret = password == null ? new char[0] : password.toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(pkcs12Path)) {
         keyStore.load(in, secret);
      }
      String signingIdentity = null;
      for (String alias : Collections.list(keyStore.aliases())) {
         // The first alias that holds a private key gives the identity; others are ignored.
         if (keyStore.isKeyEntry(alias) && keyStore.getKey(alias, secret) != null) {
            Certificate certificate = keyStore.getCertificate(alias);
            // 40 uppercase hex characters, a form codesign accepts as an identity.
            signingIdentity = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
            break;
         }
      }
      if (signingIdentity == null) {
         // Only reached when no alias has a readable private key, so identity is never null
         // afterwards.
         throw new UnrecoverableKeyException("No private key in " + pkcs12Path);
      }
      this.identity = signingIdentity;
      this.keychain = keychain;
   }

   @Override
   public void sign(String macOsPath) throws SignatureException, IOException {
      // --force replaces any signature the file already has.
      List<String> command = new ArrayList<>(Arrays.asList("codesign", "--force", "--sign", this.identity));
      if (this.identifier != null) {
         command.addAll(Arrays.asList("--identifier", this.identifier));
      }
      // A null or empty keychain adds no --keychain option.
      if (this.keychain != null && !this.keychain.isEmpty()) {
         command.addAll(Arrays.asList("--keychain", this.keychain));
      }
      // The executable in the MacOS directory is what gets signed.
      command.add(macOsPath + File.separator + this.executableName);
      List<String> output = new ArrayList<>();
      // A failure to start codesign counts too: run returns -1 and its message is in the output.
      if (run(command, output) != 0) {
         throw new SignatureException("codesign failed: " + String.join("\n", output));
      }
   }

   /**
    * Verifies the bundle's signature; the lines that codesign printed are kept.
    */
   public boolean verify(String bundlePath) {
      // A fresh list on each call, so a list got from an earlier verify keeps its old lines.
      this.verificationOutput = new ArrayList<>();
      // --deep checks nested code as well.
      return run(Arrays.asList("codesign", "--verify", "--deep", "--strict", bundlePath), this.verificationOutput) == 0;
   }

   public List<String> getVerificationOutput() {
      return this.verificationOutput;
   }

   private static int run(List<String> command, List<String> output) {
      try {
         // Error output is merged into standard output, so one read collects both.
         Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
         try (InputStream in = process.getInputStream()) {
            // Output is read to its end before waitFor. \R splits at any line ending; empty output
            // yields one empty line.
            output.addAll(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")));
         }
         return process.waitFor();
      } catch (Exception e) {
         output.add("Could not run codesign: " + e.getMessage());
         return -1;
      }
   }
}
