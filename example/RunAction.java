// Does InstallAnywhere's part for one custom code action: loads the variables, creates the
// action, runs install or uninstall, and prints every variable afterwards.
// java -cp target/classes RunAction <action class> install|uninstall <variables file>

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

public class RunAction {
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: RunAction <action class> install|uninstall <variables file>");
            System.exit(2);
        }
        UninstallerProxy proxy = new UninstallerProxy();
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            int equals = line.indexOf('=');
            if (equals > 0 && !line.startsWith("#")) {
                proxy.setVariable(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        CustomCodeAction.installerProxy = proxy;
        CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (args[1].equals("uninstall")) {
            action.uninstall(proxy);
        } else {
            action.install(proxy);
        }
        for (Enumeration<String> names = proxy.getVariables(); names.hasMoreElements();) {
            String name = names.nextElement();
            System.out.println(name + "=" + proxy.substitute("$" + name + "$"));
        }
    }
}
