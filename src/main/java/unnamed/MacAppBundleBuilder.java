/*
 * Builds one zip archive that holds a macOS application bundle for each destination with a
 * non-empty name in the shared destination-name map. When the build runs on macOS, the bundles are
 * then code-signed and checked, or post-processed, and the archive is rebuilt. buildArchives
 * streams every bundle into one ZipOutputStream through writeAppBundle, closes it, and passes the
 * same ordered key list to signAndPackage. When authentication is wanted, each launcher bundle is
 * nested inside the Resources folder of an authenticator bundle of the same name. resolveAppName
 * turns a destination key into the bundle name. Every step that builds a path or writes an
 * Info.plist derives that name again from the key, so all of them agree.
 */
package unnamed;

import com.zerog.common.java.io.FileUtil;
import com.zerog.ia.designer.gui.FontChooserImporter;
import com.zerog.ia.designer.util.ExternalPropertySaver;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.util.BuildTimeVariableManager;
import com.zerog.ia.installer.util.InstallFrameConfigurator;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Each instance serves one output directory, installer tool root, build session and archive name,
 * all fixed at construction.
 */
public class MacAppBundleBuilder {
   public static File sharedPathFile;
   /**
    * Receives archiveBaseName + ".zip"; the bundles are extracted here and deleted from here
    * during signing or post-processing.
    */
   private File outputDir;
   /**
    * Root of the tool tree; the nativetools, self_extractors and launchanywheres folders are all
    * resolved under it.
    */
   private File installerRoot;
   private BuildSession project;
   private String archiveBaseName;
   /**
    * Bundles are wrapped in an authenticator only when this flag and the project's macOS
    * authentication setting are both true.
    */
   private boolean authenticationEnabled;

   public MacAppBundleBuilder(File outputDir, File installerRoot, BuildSession project, String archiveBaseName, boolean authenticationEnabled) {
      this.outputDir = outputDir;
      this.installerRoot = installerRoot;
      this.project = project;
      this.archiveBaseName = archiveBaseName;
      this.authenticationEnabled = authenticationEnabled;
   }

   /**
    * Adds every entry of one destination's bundle to an open stream that the caller owns and
    * closes. An I/O failure is reported to the project and the method returns. The entries already
    * written stay, the rest are skipped, and the caller carries on with the next destination. For
    * a name "Setup" without authentication, entries look like "Setup.app/Contents/MacOS/Setup".
    * With authentication they become
    * "Setup.app/Contents/Resources/Setup.app/Contents/MacOS/Setup".
    */
   public void writeAppBundle(String destinationKey, ZipOutputStream zip) {
      // Empty means the launcher entries sit at the archive root. The authentication branch sets
      // it to the outer bundle's Resources path, and every later launcher entry is prefixed with
      // it.
      String outerResourcesDir = "";
      InstallFrameConfigurator frameConfigurator = this.getProject().getInstaller().getInstallFrameConfigurator();
      // Holds the font source paths already written. A font chosen for several text roles is then
      // stored once, since ZipOutputStream throws ZipException on a duplicate entry name.
      HashSet<String> addedFonts = new HashSet<>();

      try {
         String appDir = this.resolveAppName(destinationKey) + ".app";
         String contentsDir = appDir + File.separator + "Contents/";
         String resourcesDir = contentsDir + "Resources/";
         String macOsDir = contentsDir + "MacOS/";
         String javaDir = resourcesDir + "Java/";
         // Both the build setting and the constructor flag must be true; otherwise only the plain
         // launcher bundle is written.
         if (this.getProject().getBuildSettings().getWantAuthenticationMacOSX() && this.authenticationEnabled) {
            String libraryDir = contentsDir + "Library/";
            String launchServicesDir = libraryDir + "LaunchServices/";
            // On a macOS build host with code signing, a helper found under
            // BuildSupport.workDir/helper takes priority, and a missing one falls back to the
            // nativetools copy with a log line. In every other case the nativetools copy is used.
            if (ZGUtil.MACOSX && this.getProject().getInstaller().isCodeSignOnMacEnabled()) {
               if ((new File(BuildSupport.workDir + File.separator + "helper" + File.separator + "com.flexera.ia.helper")).exists()) {
                  this.addFile(zip, new File(BuildSupport.workDir + File.separator + "helper", "com.flexera.ia.helper"), launchServicesDir + "com.flexera.ia.helper");
               } else {
                  this.addFile(zip, new File(this.nativeToolsMacDir(), "com.flexera.ia.helper"), launchServicesDir + "com.flexera.ia.helper");
                  BuildLog.getInstance().log("helper file not copied.. Using original helper file.", false);
               }
            } else {
               this.addFile(zip, new File(this.nativeToolsMacDir(), "com.flexera.ia.helper"), launchServicesDir + "com.flexera.ia.helper");
            }

            zip.flush();
            zip.closeEntry();
            // The outer bundle is built first. For "Setup" this prefix becomes "Setup.app" +
            // separator + "Contents/Resources/", the folder that will hold the nested launcher.
            outerResourcesDir = appDir + File.separator + "Contents/Resources/";
            this.addFile(zip, new File(this.selfExtractorsMacDir(), "PkgInfo"), contentsDir + "PkgInfo");
            // The plist is written straight into the open entry; passing true produces the
            // authenticator variant with its identifier, icon, nib and key.
            zip.putNextEntry(new ZipEntry(ZGUtil.makeZipArchivePath(contentsDir + "Info.plist", null, false)));
            this.writeInfoPlist(zip, true, destinationKey);
            zip.flush();
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(ZGUtil.makeZipArchivePath(outerResourcesDir + "InfoPlist.strings", null, false)));
            this.writeInfoPlistStrings(zip, destinationKey);
            zip.flush();
            zip.closeEntry();
            // The authenticator binary is stored under MacOS with the bundle name itself, the same
            // name writeInfoPlist sets as the executable.
            this.addFile(zip, new File(this.nativeToolsMacDir(), "IAAuthentication10_4"), macOsDir + this.resolveAppName(destinationKey));
            this.addFile(zip, new File(this.nativeToolsMacDir(), "Authenticator.icns"), resourcesDir + "Authenticator.icns");
            File authenticatedImage = new File(this.nativeToolsMacDir(), "authenticated.png");
            // The three state images are optional and skipped when absent. The other nativetools
            // files go through addFile unconditionally, so a missing one ends in the
            // FileNotFoundException handler and stops this bundle.
            if (authenticatedImage.exists()) {
               this.addStream(zip, new FileInputStream(authenticatedImage), resourcesDir + "authenticated.png");
            }

            File notAuthenticatedImage = new File(this.nativeToolsMacDir(), "notauthenticated.png");
            if (notAuthenticatedImage.exists()) {
               this.addStream(zip, new FileInputStream(notAuthenticatedImage), resourcesDir + "notauthenticated.png");
            }

            File authenticatingImage = new File(this.nativeToolsMacDir(), "authenticating.png");
            if (authenticatingImage.exists()) {
               this.addStream(zip, new FileInputStream(authenticatingImage), resourcesDir + "authenticating.png");
            }

            // GUI assets are added only when the authenticator is meant to show a window. Each
            // stored name passes through MacBuildSupport.toResourceName, the same conversion
            // writeInfoPlist applies, so plist keys name real entries.
            if (this.getProject().getBuildSettings().getWantAuthenticationMacOSXShowGUI()) {
               if (frameConfigurator.getUseBackgroundImage()) {
                  this.addStreamEntry(zip, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(frameConfigurator.getBackgroundImagePath(), frameConfigurator.getBackgroundImageName())), resourcesDir + MacBuildSupport.toResourceName(frameConfigurator.getBackgroundImageName()), false);
               }

               String fontFileName;
               String fontSourcePath;
               // A font is skipped when its name is null or the default font. Otherwise the
               // trimmed name plus ".ttf" is read from runtimefonts; for example " Demo " gives
               // "Demo.ttf".
               if (frameConfigurator.getFontName() != null && !FontChooserImporter.isDefaultFontSelected(frameConfigurator.getFontName())) {
                  fontFileName = frameConfigurator.getFontName().trim() + ".ttf";
                  fontSourcePath = ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontFileName);
                  if (!addedFonts.contains(fontSourcePath)) {
                     addedFonts.add(fontSourcePath);
                     this.addStreamEntry(zip, ZGUtil.getInputStream(fontSourcePath), resourcesDir + MacBuildSupport.toResourceName(fontFileName), false);
                  }
               }

               // The same rule repeats for the title-text font and the three choose-folder fonts;
               // the shared set keeps a repeated font to a single entry.
               if (frameConfigurator.getTitleTextFontName() != null && !FontChooserImporter.isDefaultFontSelected(frameConfigurator.getTitleTextFontName())) {
                  fontFileName = frameConfigurator.getTitleTextFontName().trim() + ".ttf";
                  fontSourcePath = ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontFileName);
                  if (!addedFonts.contains(fontSourcePath)) {
                     addedFonts.add(fontSourcePath);
                     this.addStreamEntry(zip, ZGUtil.getInputStream(fontSourcePath), resourcesDir + MacBuildSupport.toResourceName(fontFileName), false);
                  }
               }

               if (frameConfigurator.getChooseCurrentFontName() != null && !FontChooserImporter.isDefaultFontSelected(frameConfigurator.getChooseCurrentFontName())) {
                  fontFileName = frameConfigurator.getChooseCurrentFontName().trim() + ".ttf";
                  fontSourcePath = ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontFileName);
                  if (!addedFonts.contains(fontSourcePath)) {
                     addedFonts.add(fontSourcePath);
                     this.addStreamEntry(zip, ZGUtil.getInputStream(fontSourcePath), resourcesDir + MacBuildSupport.toResourceName(fontFileName), false);
                  }
               }

               if (frameConfigurator.getChoosePreviousFontName() != null && !FontChooserImporter.isDefaultFontSelected(frameConfigurator.getChoosePreviousFontName())) {
                  fontFileName = frameConfigurator.getChoosePreviousFontName().trim() + ".ttf";
                  fontSourcePath = ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontFileName);
                  if (!addedFonts.contains(fontSourcePath)) {
                     addedFonts.add(fontSourcePath);
                     this.addStreamEntry(zip, ZGUtil.getInputStream(fontSourcePath), resourcesDir + MacBuildSupport.toResourceName(fontFileName), false);
                  }
               }

               if (frameConfigurator.getChooseFutureFontName() != null && !FontChooserImporter.isDefaultFontSelected(frameConfigurator.getChooseFutureFontName())) {
                  fontFileName = frameConfigurator.getChooseFutureFontName().trim() + ".ttf";
                  fontSourcePath = ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontFileName);
                  if (!addedFonts.contains(fontSourcePath)) {
                     addedFonts.add(fontSourcePath);
                     this.addStreamEntry(zip, ZGUtil.getInputStream(fontSourcePath), resourcesDir + MacBuildSupport.toResourceName(fontFileName), false);
                  }
               }

               // A frameless window needs its own minimize and close button images in the bundle.
               if (frameConfigurator.isDisplayFramelessWindow()) {
                  this.addStreamEntry(zip, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(frameConfigurator.getMinimizeBttnImagePath(), frameConfigurator.getMinimzeBttnImageName())), resourcesDir + MacBuildSupport.toResourceName(frameConfigurator.getMinimzeBttnImageName()), false);
                  this.addStreamEntry(zip, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(frameConfigurator.getCloseBttnImagePath(), frameConfigurator.getCloseBttnImageName())), resourcesDir + MacBuildSupport.toResourceName(frameConfigurator.getCloseBttnImageName()), false);
               }

               String panelImagePath = null;
               String panelImageName = null;
               // Decoration type 1 uses the installer's panel image; type 2 uses the label
               // background only when that is switched on; any other type adds none.
               // writeInfoPlist makes the same choice for its panel-image keys.
               if (frameConfigurator.getDecorationType() == 1) {
                  panelImagePath = ZGUtil.makeFileSourcePath(this.getProject().getInstaller().getPanelImagePath(), this.getProject().getInstaller().getPanelImageName());
                  panelImageName = this.getProject().getInstaller().getPanelImageName();
               } else if (frameConfigurator.getDecorationType() == 2 && frameConfigurator.getUseLabelBackgroundImage()) {
                  panelImagePath = ZGUtil.makeFileSourcePath(frameConfigurator.getLabelBackgroundImagePath(), frameConfigurator.getLabelBackgroundImageName());
                  panelImageName = frameConfigurator.getLabelBackgroundImageName();
               }

               if (panelImagePath != null && panelImageName != null) {
                  this.addStreamEntry(zip, ZGUtil.getInputStream(panelImagePath), resourcesDir + MacBuildSupport.toResourceName(panelImageName), false);
               }

               // The lock and unlock images are added only in the GUI case.
               this.addFile(zip, new File(this.nativeToolsMacDir(), "lock.tiff"), resourcesDir + "lock.tiff");
               this.addFile(zip, new File(this.nativeToolsMacDir(), "unlock.tiff"), resourcesDir + "unlock.tiff");
            }

            // The nib is a folder, so its three files are copied one by one under MainMenu.nib.
            String nibName = "MainMenu.nib";
            String nibDir = resourcesDir + nibName + "/";
            File nibFolder = new File(this.nativeToolsMacDir(), nibName);
            this.addFile(zip, new File(nibFolder, "classes.nib"), nibDir + File.separator + "classes.nib");
            this.addFile(zip, new File(nibFolder, "info.nib"), nibDir + File.separator + "info.nib");
            this.addFile(zip, new File(nibFolder, "objects.nib"), nibDir + File.separator + "objects.nib");
            // the launcher bundle is nested inside the authenticator's resources
            appDir = this.resolveAppName(destinationKey) + ".app";
            // From here the launcher paths are relative and get the outer Resources prefix when
            // used. For "Setup" the launcher binary lands at outerResourcesDir +
            // "Setup.app/Contents/MacOS/Setup".
            contentsDir = appDir + "/Contents/";
            resourcesDir = contentsDir + "Resources/";
            macOsDir = contentsDir + "MacOS/";
            javaDir = resourcesDir + "Java/";
         }

         // Without authentication the prefix is empty, so these entries form the top-level bundle.
         this.addFile(zip, new File(this.selfExtractorsMacDir(), "PkgInfo"), outerResourcesDir + contentsDir + "PkgInfo");
         zip.flush();
         zip.putNextEntry(new ZipEntry(ZGUtil.makeZipArchivePath(outerResourcesDir + contentsDir + "Info.plist", null, false)));
         this.writeInfoPlist(zip, false, destinationKey);
         zip.flush();
         zip.closeEntry();
         zip.putNextEntry(new ZipEntry(ZGUtil.makeZipArchivePath(outerResourcesDir + resourcesDir + "InfoPlist.strings", null, false)));
         this.writeInfoPlistStrings(zip, destinationKey);
         zip.flush();
         zip.closeEntry();
         this.addFile(zip, new File(this.launchAnywhereMacDir(), "LaunchAnywhere.icns"), outerResourcesDir + resourcesDir + "LaunchAnywhere.icns");
         zip.flush();
         // Both native libraries go under Resources/Java of the launcher bundle.
         this.addFile(zip, new File(this.installerRoot.getAbsolutePath() + File.separator + "nativetools" + File.separator + "macosx_securetext" + File.separator + "libsecuretextservices.dylib"), outerResourcesDir + javaDir + "libsecuretextservices.dylib");
         zip.flush();
         this.addFile(zip, new File(this.installerRoot.getAbsolutePath() + File.separator + "nativetools" + File.separator + "macosx_utility" + File.separator + "IAMac.dylib"), outerResourcesDir + javaDir + "IAMac.dylib");
         zip.flush();
         // The launcher binary is named after the bundle, matching the executable name written
         // into its Info.plist.
         this.addFile(zip, this.launcherFile(), outerResourcesDir + macOsDir + this.resolveAppName(destinationKey));
         zip.flush();
         // linking.zip is optional and added only when it exists in the installer root.
         if (this.installerRoot != null && (new File(this.installerRoot.getAbsolutePath() + File.separator + "linking.zip")).exists()) {
            this.addFile(zip, new File(this.installerRoot, "linking.zip"), outerResourcesDir + javaDir + "linking.zip");
         }

         zip.flush();
         addedFonts.clear();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "Could not add the app bundle to the archive");
      } catch (IOException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "Could not add the app bundle to the archive");
      }

   }

   /**
    * Writes outputDir/archiveBaseName.zip, replacing any earlier file. Destinations follow
    * BuildSupport.sortedDestinationKeys order, and signing or repacking happens only when the
    * build runs on macOS.
    */
   public void buildArchives() {
      File archiveFile = new File(this.outputDir.getAbsolutePath() + File.separator + this.archiveBaseName + ".zip");
      Map<String, String> destinationNames = ExternalPropertySaver.destinationNameMap;
      Vector<String> destinationKeys = BuildSupport.sortedDestinationKeys(destinationNames);

      try {
         FileOutputStream fileStream = new FileOutputStream(archiveFile);
         ZipOutputStream zip = new ZipOutputStream(fileStream);

         String key;
         for(int i = 0; i < destinationKeys.size(); ++i) {
            key = destinationKeys.get(i);
            // A key is skipped when its name is missing, null or empty; collectEnabledNames
            // applies the same test, so the signing list matches the bundles written.
            if (destinationNames.containsKey(key) && null != destinationNames.get(key) && !destinationNames.get(key).isEmpty()) {
               this.writeAppBundle(key, zip);
            }
         }

         // Must close before signAndPackage, because unzipArchive reopens the file with ZipFile. A
         // zip without its central directory, which close writes, cannot be read that way.
         zip.close();
         List<String> enabledNames = this.collectEnabledNames(destinationKeys, destinationNames);
         if (ZGUtil.MACOSX) {
            this.signAndPackage(archiveFile, enabledNames);
         }
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "Could not build the app bundle archive");
      } catch (IOException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "Could not build the app bundle archive");
      }

   }

   /**
    * Keeps the sorted order and the same non-empty-name filter that buildArchives uses to decide
    * which bundles to write.
    */
   private List<String> collectEnabledNames(Vector<String> destinationKeys, Map<String, String> destinationNames) {
      List<String> enabledNames = new ArrayList<>();

      for(int i = 0; i < destinationKeys.size(); ++i) {
         String key = destinationKeys.get(i);
         if (destinationNames.containsKey(key) && null != destinationNames.get(key) && !destinationNames.get(key).isEmpty()) {
            enabledNames.add(key);
         }
      }

      return enabledNames;
   }

   private File nativeToolsMacDir() {
      return new File(this.installerRoot.getAbsolutePath() + File.separator + "nativetools" + File.separator + "macosx");
   }

   /**
    * Has two modes. With code signing on and old-style installers off, it extracts the archive,
    * signs and checks each bundle, re-zips, and deletes the extracted copies. With signing off, it
    * extracts, post-processes each bundle and re-zips without the shell path. With signing on and
    * old-style installers on, neither block runs and the archive stays as streamed.
    */
   private void signAndPackage(File archive, List<String> destinationKeys) throws FileNotFoundException, IOException {
      if (this.getProject().getInstaller().isCodeSignOnMacEnabled() && !this.getProject().getInstaller().isOldStyleInstallersEnabled()) {
         // Extraction goes to the archive's parent folder, which is outputDir, so outputPath and
         // archive.getParentFile() name the same place.
         this.unzipArchive(archive.getAbsolutePath());
         String outputPath = this.outputDir.getAbsolutePath();

         for(int i = 0; i < destinationKeys.size(); ++i) {
            // The nested launcher is signed and checked before the outer authenticator. The outer
            // signature covers its Resources folder, which holds the inner bundle. The
            // "iainstall." prefix gives the launcher identifier; the other prefix makes
            // codeSignBundle use the authenticator identifier.
            if (this.getProject().getInstaller().isCodeSignOnMacEnabled() && this.getProject().getBuildSettings().getWantAuthenticationMacOSX() && this.authenticationEnabled) {
               this.codeSignBundle(archive.getParentFile().getAbsolutePath() + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app" + File.separator + "Contents" + File.separator + "Resources" + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app" + File.separator + "Contents" + File.separator + "MacOS", "iainstall.", this.resolveAppName(destinationKeys.get(i)));
               this.validateCodeSignature(archive.getParentFile().getAbsolutePath() + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app" + File.separator + "Contents" + File.separator + "Resources" + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app");
               this.codeSignBundle(archive.getParentFile().getAbsolutePath() + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app" + File.separator + "Contents" + File.separator + "MacOS", "com.flexera.", this.resolveAppName(destinationKeys.get(i)));
               this.validateCodeSignature(archive.getParentFile().getAbsolutePath() + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app");
            } else if (this.getProject().getInstaller().isCodeSignOnMacEnabled()) {
               this.codeSignBundle(archive.getParentFile().getAbsolutePath() + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app" + File.separator + "Contents" + File.separator + "MacOS", "iainstall.", this.resolveAppName(destinationKeys.get(i)));
               this.validateCodeSignature(archive.getParentFile().getAbsolutePath() + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app");
            }
         }

         // allowShellZip is true here, so bundle names with characters beyond ASCII are archived
         // by the system zip command and the rest by writeZipArchive.
         this.createArchive(outputPath, false, destinationKeys, true);

         for(int i = 0; i < destinationKeys.size(); ++i) {
            // The extracted bundles are removed once re-zipped, leaving only the archive in
            // outputDir.
            FileUtil.deleteRecursively(new File(outputPath + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app"));
         }
      }

      // Runs only when signing is off, so at most one of the two blocks handles a given build.
      if (!this.getProject().getInstaller().isCodeSignOnMacEnabled() && ZGUtil.MACOSX) {
         this.unzipArchive(archive.getAbsolutePath());

         for(int i = 0; i < destinationKeys.size(); ++i) {
            this.postProcessBundle(archive.getParentFile().getAbsolutePath() + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app");
         }

         String outputPath = this.outputDir.getAbsolutePath();
         // Passing false for allowShellZip means this path always uses the Java zip writer.
         this.createArchive(outputPath, false, destinationKeys, false);

         for(int i = 0; i < destinationKeys.size(); ++i) {
            FileUtil.deleteRecursively(new File(outputPath + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app"));
         }
      }

   }

   /**
    * Builds a signer from the installer's certificate path and keystore password and verifies the
    * bundle. On failure it records the first output line, or "" when that line holds no path
    * separator, in the shared MacBuildSupport.failedSignaturePaths. It also sets the shared
    * signaturesValid flag to false; nothing here sets it back. Key and certificate exceptions are
    * only printed.
    */
   private void validateCodeSignature(String bundlePath) throws FileNotFoundException, IOException {
      try {
         MacCodeSigner signer = new MacCodeSigner(ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(this.getProject().getInstaller().getPkcs12Certificate())), ZGUtil.decodeDataViaDecoder(this.getProject().getInstaller().getKeystorePassword()), "");
         boolean valid = signer.verify(bundlePath);
         System.out.println("Codesign Validation : " + valid);
         if (!valid) {
            List<String> output = signer.getVerificationOutput();
            if (null != output && !output.isEmpty() && !output.get(0).isEmpty() && output.get(0).contains(File.separator)) {
               MacBuildSupport.failedSignaturePaths.add(output.get(0));
            } else {
               MacBuildSupport.failedSignaturePaths.add("");
            }

            MacBuildSupport.signaturesValid = false;
         }

      } catch (UnrecoverableKeyException e) {
         e.printStackTrace();
      } catch (KeyStoreException e) {
         e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (CertificateException e) {
         e.printStackTrace();
      }
   }

   /**
    * Any exception is printed and swallowed, so one bundle's failure does not stop the others.
    */
   private void postProcessBundle(String bundlePath) {
      try {
         BundlePostProcessor processor = new BundlePostProcessor();
         processor.process(bundlePath);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The same version string fills both the short and the full version fields.
    */
   private void writeInfoPlistStrings(OutputStream stream, String destinationKey) throws IOException {
      InfoPlistStringsWriter writer = new InfoPlistStringsWriter();
      writer.setBundleName(this.resolveAppName(destinationKey) + ".app");
      writer.setCopyright(this.getProject().getInstaller().getInstallerInfoData().getCopyright());
      writer.setShortVersion(this.getProject().getInstaller().getInstallerInfoData().getVersionAsString());
      writer.setVersion(this.getProject().getInstaller().getInstallerInfoData().getVersionAsString());
      writer.write(stream);
   }

   /**
    * Writes either the authenticator plist (authenticator true) or the launcher plist. Both carry
    * the bundle name with ".app" and an executable named after the bundle. A failure while
    * building the authorization key is reported, but end() still closes the plist.
    */
   public void writeInfoPlist(OutputStream stream, boolean authenticator, String destinationKey) throws IOException {
      InfoPlistWriter writer = new InfoPlistWriter(stream, true);
      writer.begin();
      writer.setBundleName(this.resolveAppName(destinationKey) + ".app");
      writer.setExecutable(this.resolveAppName(destinationKey));
      if (authenticator) {
         writer.setBundleIdentifier("com.flexera.authenticator");
         writer.setBundleVersion("1.2");
         writer.setGetInfoString(MacBuildSupport.authenticatorCopyright);
         writer.setIconFile("Authenticator.icns");
         writer.setMainNibFile("MainMenu");
         writer.setPrincipalClass("NSApplication");
         StringBuffer executablePath = new StringBuffer();
         executablePath.append("Contents/Resources/");
         executablePath.append(this.resolveAppName(destinationKey));
         executablePath.append(".app");
         executablePath.append("/");
         executablePath.append("Contents/MacOS/");
         executablePath.append(this.resolveAppName(destinationKey));
         // For "Setup" this is "Contents/Resources/Setup.app/Contents/MacOS/Setup", the same
         // relative path where writeAppBundle stores the nested launcher binary.
         writer.putString("ZGExecutable", executablePath.toString());
         // The image and scaling keys appear only when a window is shown; otherwise only
         // ZGShouldShowGUI = NO is written.
         if (this.getProject().getBuildSettings().getWantAuthenticationMacOSXShowGUI()) {
            InstallFrameConfigurator frameConfigurator = this.getProject().getInstaller().getInstallFrameConfigurator();
            if (frameConfigurator.getUseBackgroundImage()) {
               writer.putString("ZGBackgroundImage", MacBuildSupport.toResourceName(frameConfigurator.getBackgroundImageName()));
               if (frameConfigurator.getFitBackgroundImageHorizontally()) {
                  writer.putString("ZGBackgroundImageScaleHorizontally", "YES");
               } else {
                  writer.putString("ZGBackgroundImageScaleHorizontally", "NO");
               }

               if (frameConfigurator.getFitBackgroundImageVertically()) {
                  writer.putString("ZGBackgroundImageScaleVertically", "YES");
               } else {
                  writer.putString("ZGBackgroundImageScaleVertically", "NO");
               }
            }

            String preAuthImage = null;
            String postAuthImage = null;
            // This repeats the panel-image choice made in writeAppBundle. The pre- and
            // post-authentication keys always name the same image.
            if (frameConfigurator.getDecorationType() == 1) {
               preAuthImage = this.getProject().getInstaller().getPanelImageName();
               postAuthImage = this.getProject().getInstaller().getPanelImageName();
            } else if (frameConfigurator.getDecorationType() == 2 && frameConfigurator.getUseLabelBackgroundImage()) {
               preAuthImage = frameConfigurator.getLabelBackgroundImageName();
               postAuthImage = frameConfigurator.getLabelBackgroundImageName();
            }

            if (preAuthImage != null) {
               preAuthImage = MacBuildSupport.toResourceName(preAuthImage);
               writer.putString("ZGPanelImagePreAuthentication", preAuthImage);
            }

            if (postAuthImage != null) {
               postAuthImage = MacBuildSupport.toResourceName(postAuthImage);
               writer.putString("ZGPanelImagePostAuthentication", postAuthImage);
            }

            writer.putString("ZGShouldShowGUI", "YES");
         } else {
            writer.putString("ZGShouldShowGUI", "NO");
         }

         writer.putString("ZGAuthenticatorMode", "install");
         String certificatePath = MacBuildSupport.resolveCertificatePath(this.getProject().getInstaller().getPkcs12Certificate());
         String keystorePassword = this.getProject().getInstaller().getKeystorePassword();
         // The stored password goes through ZGUtil.decodeDataViaDecoder only when it is non-empty;
         // null or "" passes to createAuthorizationKey unchanged.
         if (keystorePassword != null && !keystorePassword.isEmpty()) {
            keystorePassword = ZGUtil.decodeDataViaDecoder(keystorePassword);
         }

         try {
            writer.putAuthenticatorKey(MacBuildSupport.createAuthorizationKey(certificatePath, keystorePassword, this.getProject().getInstaller().isCodeSignOnMacEnabled()));
         } catch (Exception e) {
            e.printStackTrace();
            this.getProject().reportError(e, "Could not write the authorization key for authentication to plist file");
         }
      } else {
         // The launcher identifier comes from launcherName, the same string codeSignBundle builds
         // for the "iainstall." prefix.
         writer.setBundleIdentifier(this.launcherName());
         writer.setIconFile("LaunchAnywhere.icns");
         writer.setBundleVersion(ProductVersion.getVersion());
         writer.setGetInfoString(ProductVersion.getProductLabel() + ", " + Installer.getIACopyright());
         String certificatePath = MacBuildSupport.resolveCertificatePath(this.getProject().getInstaller().getPkcs12Certificate());
         String keystorePassword = this.getProject().getInstaller().getKeystorePassword();
         if (keystorePassword != null && !keystorePassword.isEmpty()) {
            keystorePassword = ZGUtil.decodeDataViaDecoder(keystorePassword);
         }

         try {
            writer.putLauncherKey(MacBuildSupport.createAuthorizationKey(certificatePath, keystorePassword, this.getProject().getInstaller().isCodeSignOnMacEnabled()));
         } catch (Exception e) {
            e.printStackTrace();
            this.getProject().reportError(e, "Could not write the authorization key for authentication to plist file");
         }
      }

      writer.end();
   }

   /**
    * Built as "iainstall." plus the product ID; codeSignBundle and the launcher plist both rely on
    * this form.
    */
   private String launcherName() {
      return "iainstall." + this.getProject().getInstaller().getInstallerInfoData().getProductID();
   }

   /**
    * Returns null when the key is absent or its raw name is empty. Otherwise it applies build-time
    * substitution, then replaces $PRODUCT_NAME$, then strips any other $...$ markers, and falls
    * back when the result is blank. For example, if a raw "$UNSET$" survives substitution, it is
    * stripped to "", and for product "Demo" the result is "Change Demo Installation".
    */
   private String resolveAppName(String destinationKey) {
      String productName = this.project.getInstaller().getProductName();
      BuildTimeVariableManager variableManager = BuildTimeVariableManager.getInstance();
      Map<String, String> destinationNames = ExternalPropertySaver.destinationNameMap;
      if (destinationNames.containsKey(destinationKey)) {
         String rawName = destinationNames.get(destinationKey);
         if (rawName.isEmpty()) {
            return null;
         }

         String name = variableManager.substitute(rawName);
         if (name.contains("$PRODUCT_NAME$")) {
            name = name.replace("$PRODUCT_NAME$", productName);
         }

         if (name.contains("$")) {
            name = this.removeVariableMarkers(name);
         }

         if (name.trim().isEmpty()) {
            name = "Change " + productName + " Installation";
         }

         return name;
      } else {
         return null;
      }
   }

   // Drops every $...$ variable reference that is left after substitution
   private String removeVariableMarkers(String text) {
      // Keeps the text before the first "$", skips up to the matching "$", and recurses on the
      // rest. "a$b$c" gives "ac", while an unpaired marker, as in "a$b", drops everything after it
      // and gives "a".
      if (!text.contains("$")) {
         return text;
      }

      StringBuilder builder = new StringBuilder();
      String head = text.substring(0, text.indexOf("$"));
      String tail = text.substring(text.indexOf("$") + 1);
      builder.append(head);
      if (tail.contains("$")) {
         builder.append(this.removeVariableMarkers(tail.substring(tail.indexOf("$") + 1)));
      }

      return builder.toString();
   }

   /**
    * The entry is opened before the source file. A missing file therefore throws
    * FileNotFoundException after an empty entry has started, and writeAppBundle's handler then
    * ends that bundle.
    */
   private void addFileEntry(ZipOutputStream zip, File file, String entryPath, boolean isDirectory) throws IOException {
      zip.putNextEntry(new ZipEntry(ZGUtil.makeZipArchivePath(entryPath, null, isDirectory)));
      StreamUtil.copy(new FileInputStream(file), zip, true, false);
      zip.closeEntry();
   }

   /**
    * Shorthand for a regular file entry; every caller in writeAppBundle passes a plain file.
    */
   private void addFile(ZipOutputStream zip, File file, String entryPath) throws IOException {
      this.addFileEntry(zip, file, entryPath, false);
   }

   /**
    * Shorthand for a file entry fed from an already open stream.
    */
   private void addStream(ZipOutputStream zip, InputStream input, String entryPath) throws IOException {
      this.addStreamEntry(zip, input, entryPath, false);
   }

   /**
    * Used for resources opened through ZGUtil.getInputStream, such as images and fonts.
    */
   private void addStreamEntry(ZipOutputStream zip, InputStream input, String entryPath, boolean isDirectory) throws IOException {
      zip.putNextEntry(new ZipEntry(ZGUtil.makeZipArchivePath(entryPath, null, isDirectory)));
      StreamUtil.copy(input, zip, true, false);
      zip.closeEntry();
   }

   /**
    * Extracts into the archive's own folder, overwriting files of the same name, so the bundles
    * appear beside the archive in outputDir.
    */
   private void unzipArchive(String archivePath) {
      ZipFile zipFile = null;

      try {
         zipFile = new ZipFile(new File(archivePath));
      } catch (ZipException e) {
         System.err.println("Error in extracting the zip file");
      } catch (IOException e) {
         System.err.println("Error in extracting the zip file");
      }

      File targetDir = new File((new File(archivePath)).getParentFile().getAbsolutePath());
      this.extractEntries(zipFile, targetDir);
   }

   /**
    * Each entry name is joined to the target folder. Bytes are copied in 1024-byte chunks, and
    * each entry's input and output streams are closed in a finally block.
    */
   private void extractEntries(ZipFile zipFile, File targetDir) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();

      try {
         while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            InputStream input = zipFile.getInputStream(entry);
            byte[] buffer = new byte[1024];
            File target = new File(targetDir.getAbsolutePath() + File.separator + entry.getName());
            if (entry.isDirectory()) {
               target.mkdirs();
            } else {
               // Parent folders are created for every file, because neither writer in this class
               // stores separate directory entries.
               target.getParentFile().mkdirs();
               target.createNewFile();
               FileOutputStream output = new FileOutputStream(target);

               try {
                  int read;
                  while((read = input.read(buffer)) != -1) {
                     output.write(buffer, 0, read);
                  }

                  output.flush();
               } finally {
                  input.close();
                  output.close();
               }
            }
         }

         zipFile.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * A prefix of exactly "iainstall." gives the identifier "iainstall." + product ID. Any other
    * prefix gives the fixed authenticator identifier used in the authenticator plist. Key,
    * keystore, certificate and signature failures are each reported to the project under their own
    * message.
    */
   private void codeSignBundle(String macOsPath, String identifierPrefix, String executableName) throws FileNotFoundException, IOException {
      try {
         CodeSigner signer = new MacCodeSigner(ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(this.getProject().getInstaller().getPkcs12Certificate())), ZGUtil.decodeDataViaDecoder(this.getProject().getInstaller().getKeystorePassword()), "");
         if (!identifierPrefix.equals("iainstall.")) {
            signer.setIdentifier("com.flexera.authenticator");
         } else {
            signer.setIdentifier(identifierPrefix + this.getProject().getInstaller().getInstallerInfoData().getProductID());
         }

         signer.setExecutableName(executableName);
         signer.sign(macOsPath);
      } catch (UnrecoverableKeyException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "UnrecoverableKeyException while code-signing OSX Executable");
      } catch (KeyStoreException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "KeyStoreException while code-signing OSX Executable");
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "NoSuchAlgorithmException while code-signing OSX Executable");
      } catch (CertificateException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "CertificateException while code-signing OSX Executable");
      } catch (SignatureException e) {
         e.printStackTrace();
         this.getProject().reportError(e, "SignatureException while code-signing OSX Executable");
      }

   }

   /**
    * The old archive is deleted before it is rewritten. skipZip only matters on the non-shell
    * path, and every caller passes false. Any exception is reported rather than thrown.
    */
   private void createArchive(String sourceDir, boolean skipZip, List<String> destinationKeys, boolean allowShellZip) {
      try {
         if (allowShellZip && this.hasNonAsciiName(destinationKeys)) {
            FileUtil.deleteRecursively(new File(this.outputDir.getAbsolutePath() + File.separator + this.archiveBaseName + ".zip"));
            this.zipWithShell(sourceDir, this.outputDir.getAbsolutePath() + File.separator + this.archiveBaseName + ".zip", destinationKeys);
         } else if (!skipZip) {
            FileUtil.deleteRecursively(new File(this.outputDir.getAbsolutePath() + File.separator + this.archiveBaseName + ".zip"));
            this.writeZipArchive(sourceDir, this.outputDir.getAbsolutePath() + File.separator + this.archiveBaseName + ".zip", destinationKeys);
         }
      } catch (Exception e) {
         this.getProject().reportError(e, "Could not create the app bundle archive");
      }

   }

   /**
    * Returns true as soon as any resolved bundle name has a character whose code is above 128; an
    * empty list gives false.
    */
   private boolean hasNonAsciiName(List<String> destinationKeys) {
      if (!destinationKeys.isEmpty()) {
         for (String key : destinationKeys) {
            String appName = this.resolveAppName(key);

            for(int i = 0; i < appName.length(); ++i) {
               if (appName.charAt(i) > 128) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Runs "sh -c" with a script that changes to sourceDir and calls "zip -vr" on each
    * "<name>.app". Entry names therefore start at the bundle folder, just as writeZipArchive
    * produces. Failures are only printed.
    */
   private void zipWithShell(String sourceDir, String archivePath, List<String> destinationKeys) {
      List<String> command = new ArrayList<>();
      command.add("/bin/sh");
      command.add("-c");
      // paths are handed over as positional parameters so the shell never parses them
      String script = "cd \"$1\"; pwd; archive=\"$2\"; shift 2; zip -vr \"$archive\" \"$@\"";
      List<String> arguments = new ArrayList<>();
      // With sh -c, the first word after the script becomes $0, so sourceDir becomes $1 and the
      // archive path $2.
      arguments.add("sh");
      arguments.add(sourceDir);
      arguments.add(archivePath);

      for(int i = 0; i < destinationKeys.size(); ++i) {
         arguments.add(this.resolveAppName(destinationKeys.get(i)) + ".app");
      }

      try {
         command.add(script);
         command.addAll(arguments);
         this.runProcess(command);
         Thread.sleep(4000L);
      } catch (SignatureException e) {
         e.printStackTrace();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   /**
    * Standard error is merged into standard output, and output is copied to System.out until end
    * of stream before waitFor. The exit value is printed, not checked. Any failure is rethrown as
    * SignatureException carrying only the message.
    */
   private void runProcess(List<String> command) throws SignatureException {
      try {
         ProcessBuilder builder = new ProcessBuilder(command);
         System.out.println("Executing: " + builder.command());
         builder.redirectErrorStream(true);
         Process process = builder.start();
         process.getInputStream().transferTo(System.out);
         int exitValue = process.waitFor();
         System.out.println("ExitValue: " + exitValue);
      } catch (Exception e) {
         throw new SignatureException(e.getMessage());
      }
   }

   /**
    * Each bundle folder is walked with an empty prefix, so "out/Setup.app/Contents/PkgInfo" is
    * stored as "Setup.app/Contents/PkgInfo". The stream is closed even when a walk fails.
    */
   private void writeZipArchive(String sourceDir, String archivePath, List<String> destinationKeys) throws Exception {
      FileOutputStream fileStream = new FileOutputStream(archivePath);
      ZipOutputStream zip = new ZipOutputStream(fileStream);

      try {
         for(int i = 0; i < destinationKeys.size(); ++i) {
            this.addDirectoryToZip("", sourceDir + File.separator + this.resolveAppName(destinationKeys.get(i)) + ".app", zip);
         }

         zip.flush();
      } finally {
         zip.close();
      }
   }

   /**
    * Folders recurse; each file becomes the entry prefix + "/" + its name. No directory entries
    * are written, so empty folders are lost. Each entry is left open until the next putNextEntry
    * or close ends it.
    */
   private void addPathToZip(String entryPrefix, String path, ZipOutputStream zip) throws Exception {
      File file = new File(path);
      if (file.isDirectory()) {
         this.addDirectoryToZip(entryPrefix, path, zip);
      } else {
         byte[] buffer = new byte[1024];
         FileInputStream input = new FileInputStream(path);
         zip.putNextEntry(new ZipEntry(entryPrefix + "/" + file.getName()));

         int read;
         while((read = input.read(buffer)) > 0) {
            zip.write(buffer, 0, read);
         }

         zip.flush();
         input.close();
      }
   }

   /**
    * The prefix grows by one folder name per level. For example, ("", "out/Setup.app") hands
    * "Setup.app" to its children, and Contents then passes "Setup.app/Contents". File.list gives
    * no set order, so entry order may vary.
    */
   private void addDirectoryToZip(String entryPrefix, String path, ZipOutputStream zip) throws Exception {
      File dir = new File(path);

      for (String child : dir.list()) {
         if (entryPrefix.equals("")) {
            this.addPathToZip(dir.getName(), path + "/" + child, zip);
         } else {
            this.addPathToZip(entryPrefix + "/" + dir.getName(), path + "/" + child, zip);
         }
      }

   }

   public BuildSession getProject() {
      return this.project;
   }

   /**
    * Folder that holds the PkgInfo file used by both bundle types.
    */
   public File selfExtractorsMacDir() {
      return new File(this.installerRoot.getAbsolutePath() + File.separator + "self_extractors" + File.separator + "macosx");
   }

   /**
    * Folder that holds the launcher icon and the launcher binary.
    */
   public File launchAnywhereMacDir() {
      return new File(this.installerRoot.getAbsolutePath() + File.separator + "launchanywheres" + File.separator + "macosx");
   }

   /**
    * The launcher binary, copied into each bundle under the bundle's own name.
    */
   public File launcherFile() {
      return new File(this.launchAnywhereMacDir().getPath(), "InstallAnywhereMacLauncher");
   }
}
