package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.designer.util.ExternalPropertySaver;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.util.BuildTimeVariableManager;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Builds as the designer does, from the blank IA files under stubs/installanywhere. */
class MacAppBundleBuilderTest {
   /**
    * Resolved against the working directory the tests run in.
    */
   static final String IA_ROOT = new File("stubs/installanywhere").getAbsolutePath();

   @TempDir
   Path output;
   Installer installer = new Installer();
   BuildSession session = new BuildSession(installer);
   boolean mac = ZGUtil.MACOSX;

   @BeforeEach
   void project() {
      // destinationNameMap is static, so it is cleared before each test.
      ExternalPropertySaver.destinationNameMap.clear();
      BuildTimeVariableManager.getInstance().setVariable("IA_HOME", IA_ROOT);
      BuildTimeVariableManager.getInstance().setVariable("VENDOR", "Adobe");
      installer.productName = "ColdFusion";
      installer.installFrameConfigurator.fontName = "Lato";
      // Tests start off macOS; those that need the macOS path set it themselves.
      ZGUtil.MACOSX = false;
   }

   @AfterEach
   void restorePlatform() {
      ZGUtil.MACOSX = mac;
   }

   Set<String> build(boolean authentication, String... destinations) throws Exception {
      // Destinations come in pairs, key then name; an odd count throws.
      for (int i = 0; i < destinations.length; i += 2) {
         ExternalPropertySaver.destinationNameMap.put(destinations[i], destinations[i + 1]);
      }
      installer.buildSettings.wantAuthenticationMacOSX = authentication;
      installer.buildSettings.wantAuthenticationMacOSXShowGUI = authentication;
      // The archive is written as bundles.zip in the output folder.
      new MacAppBundleBuilder(new File(output.toString()), new File(IA_ROOT), session, "bundles", authentication).buildArchives();
      Set<String> entries = new TreeSet<>();
      try (ZipFile zip = new ZipFile(output.resolve("bundles.zip").toFile())) {
         zip.stream().forEach(entry -> entries.add(entry.getName()));
      }
      return entries;
   }

   @Test
   void eachDestinationGetsItsBundle() throws Exception {
      // $PRODUCT_NAME$ and $VENDOR$ are substituted into the bundle names.
      Set<String> entries = build(false, "install", "$PRODUCT_NAME$ Installer", "uninstall", "Uninstall $VENDOR$");
      for (String app : new String[] {"ColdFusion Installer", "Uninstall Adobe"}) {
         assertTrue(entries.containsAll(Set.of(app + ".app/Contents/PkgInfo", app + ".app/Contents/Info.plist", app + ".app/Contents/Resources/InfoPlist.strings",
               app + ".app/Contents/Resources/LaunchAnywhere.icns", app + ".app/Contents/Resources/Java/IAMac.dylib",
               app + ".app/Contents/Resources/Java/libsecuretextservices.dylib", app + ".app/Contents/MacOS/" + app)), entries.toString());
      }
      // 7 entries for each of the 2 apps gives 14, so nothing extra is packed.
      assertEquals(14, entries.size());
      assertEquals("Uninstall Adobe.app", plist("Uninstall Adobe.app/Contents/Info.plist", "CFBundleName"));
   }

   String plist(String entry, String key) throws Exception {
      try (ZipFile zip = new ZipFile(output.resolve("bundles.zip").toFile())) {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // The plist DOCTYPE would load its DTD; turning that off keeps parsing offline.
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         Document document = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(entry)));
         // Reads the first string that follows the given key.
         return XPathFactory.newInstance().newXPath().evaluate("/plist/dict/key[.='" + key + "']/following-sibling::string[1]", document);
      }
   }

   @Test
   void emptyNameSkippedAndUnresolvedNameReplaced() throws Exception {
      Set<String> entries = build(false, "a", "$NOT_SET$", "b", "");
      // The empty name is skipped and "$NOT_SET$" is replaced, giving one app of 7 entries.
      assertEquals(7, entries.size());
      assertTrue(entries.contains("Change ColdFusion Installation.app/Contents/MacOS/Change ColdFusion Installation"));
   }

   @Test
   void authenticatorWrapsTheLauncher() throws Exception {
      String outer = "Uninstall Adobe.app/Contents/";
      Set<String> entries = build(true, "uninstall", "Uninstall $VENDOR$");
      // The authenticator nests the launcher app in its Resources and packs the font named by
      // fontName.
      for (String entry : new String[] {"Library/LaunchServices/com.flexera.ia.helper", "MacOS/Uninstall Adobe", "Resources/Authenticator.icns",
            "Resources/authenticating.png", "Resources/Lato.ttf", "Resources/lock.tiff", "Resources/MainMenu.nib/objects.nib",
            "Resources/Uninstall Adobe.app/Contents/Info.plist", "Resources/Uninstall Adobe.app/Contents/MacOS/Uninstall Adobe"}) {
         assertTrue(entries.contains(outer + entry), entry);
      }
      // With authentication on, the outer plist asks to show the GUI.
      assertEquals("YES", plist(outer + "Info.plist", "ZGShouldShowGUI"));
   }

   @Test
   void unsignedMacBuildKeepsTheEntries() throws Exception {
      Set<String> entries = build(true, "uninstall", "Uninstall $VENDOR$");
      // On macOS, with no signing set, the entries stay the same and no loose .app remains in the
      // output.
      ZGUtil.MACOSX = true;
      assertEquals(entries, build(true, "uninstall", "Uninstall $VENDOR$"));
      assertFalse(output.resolve("Uninstall Adobe.app").toFile().exists());
   }

   @Test
   void failedEntriesAndArchiveAreReported() throws Exception {
      ZGUtil.MACOSX = true;
      build(false, "a", "$NOT_SET$", "b", "$NOT_SET_EITHER$");
      // Two unresolved names on macOS give exactly two errors, first for an entry, then for the
      // archive.
      assertEquals(2, session.getErrors().size(), session.getErrors().toString());
      assertTrue(session.getErrors().get(0).startsWith("Could not add the app bundle"));
      assertTrue(session.getErrors().get(1).startsWith("Could not create the app bundle archive"));
   }

   @Test
   void codeSigningKeySharedByAuthenticatorAndLauncher() throws Exception {
      String keystore = output.resolve("cert.p12").toString();
      // keytool from the running JDK makes a PKCS12 keystore with the password "secret".
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore, "-storetype", "PKCS12",
            "-storepass", "secret", "-alias", "cf", "-dname", "CN=Test", "-keyalg", "RSA").inheritIO().start().waitFor();
      // pkcs12Certificate holds the Base64 of the keystore path, not of its contents.
      installer.pkcs12Certificate = Base64.getEncoder().encodeToString(keystore.getBytes());
      installer.keystorePassword = Base64.getEncoder().encodeToString("secret".getBytes());
      installer.codeSignOnMacEnabled = true;
      build(true, "uninstall", "Uninstall");
      String key = plist("Uninstall.app/Contents/Info.plist", "ZGAuthenticatorKey");
      // 64 hex digits, that is 32 bytes.
      assertTrue(key.matches("[0-9a-f]{64}"), key);
      // The outer authenticator and the inner launcher must carry the same key.
      assertEquals(key, plist("Uninstall.app/Contents/Resources/Uninstall.app/Contents/Info.plist", "ZGLauncherKey"));
      installer.keystorePassword = Base64.getEncoder().encodeToString("wrong".getBytes());
      ZGUtil.MACOSX = true;
      build(true, "uninstall", "Uninstall");
      // A wrong keystore password on macOS is reported as a build error, not thrown.
      assertTrue(session.getErrors().stream().anyMatch(error -> error.startsWith("Could not build the app bundle archive")), session.getErrors().toString());
   }
}
