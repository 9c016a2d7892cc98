// Does the designer's part for MacAppBundleBuilder: builds the Mac app-bundle archive of an
// installer build and lists its entries.
// java -cp target/classes BuildMacBundles <output dir> <IA root> <product name> [auth] <key>=<name>...
// With -Dia.platform="Mac OS X" the unsigned macOS path (unzip, post-process, re-zip) runs too.

import com.zerog.ia.designer.util.ExternalPropertySaver;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.util.BuildTimeVariableManager;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipFile;

import unnamed.BuildSession;
import unnamed.MacAppBundleBuilder;

public class BuildMacBundles {
    public static void main(String[] args) throws Exception {
        // Needs at least the output dir, IA root, product name and one more argument, which is
        // either "auth" or the first key=name pair.
        if (args.length < 4) {
            System.err.println("usage: BuildMacBundles <output dir> <IA root> <product name> [auth] <key>=<name>...");
            System.exit(2);
        }
        boolean authentication = args[3].equals("auth");
        for (int i = authentication ? 4 : 3; i < args.length; i++) {
            // A pair without '=' gives -1 here, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            int equals = args[i].indexOf('=');
            ExternalPropertySaver.destinationNameMap.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        BuildTimeVariableManager.getInstance().setVariable("IA_HOME", args[1]);

        Installer installer = new Installer();
        installer.productName = args[2];
        // Only ASCII letters and digits survive, so "My App 2" gives "MyApp2".
        installer.installerInfoData.productID = args[2].replaceAll("[^A-Za-z0-9]", "");
        installer.installerInfoData.copyright = "Copyright " + args[2];
        installer.installerInfoData.versionAsString = "1.0.0";
        installer.buildSettings.wantAuthenticationMacOSX = authentication;
        installer.buildSettings.wantAuthenticationMacOSXShowGUI = authentication;
        installer.installFrameConfigurator.fontName = "Lato";
        new File(args[0]).mkdirs();

        new MacAppBundleBuilder(new File(args[0]), new File(args[1]), new BuildSession(installer), "MacBundles", authentication).buildArchives();

        File archive = new File(args[0], "MacBundles.zip");
        System.out.println(archive);
        try (ZipFile zip = new ZipFile(archive)) {
            // getSize() prints -1 for an entry whose size the archive does not record.
            Collections.list(zip.entries()).forEach(entry -> System.out.println("  " + entry.getName() + " (" + entry.getSize() + " bytes)"));
        }
    }
}
