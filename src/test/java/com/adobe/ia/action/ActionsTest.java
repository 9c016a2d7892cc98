package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives each action as RunAction does: variables into the proxy, then the action is created and run. */
class ActionsTest
{
    @TempDir
    Path dir;
    UninstallerProxy proxy = new UninstallerProxy();

    @BeforeEach
    void instances() throws Exception
    {
        // The list has "gone", whose directory is never created, so the actions must skip
        // instances missing on disk.
        StringBuilder xml = new StringBuilder("<servers>");
        for (String inst : new String[] {"cfusion", "inst2", "gone"})
        {
            xml.append("<server><name>" + inst + "</name><directory>" + dir.resolve(inst) + "</directory></server>");
            if (inst.equals("gone"))
                continue;
            Files.createDirectories(dir.resolve(inst + "/bin/felix-cache/bundle"));
            for (String script : new String[] {"coldfusion", "coldfusion_hf", "cfpm.sh"})
            {
                File file = dir.resolve(inst + "/bin/" + script).toFile();
                // Each fake script appends its name and arguments to calls.log in its instance
                // folder, so a test can tell which script ran and in what order.
                Files.writeString(file.toPath(), "#!/bin/sh\necho \"" + script + " $*\" >> \"$(dirname \"$0\")/../calls.log\"\n");
                file.setExecutable(true);
            }
        }
        Files.writeString(dir.resolve("server-inst.xml"), xml + "</servers>");
        set("INSTANCE_LIST=cfusion,inst2,gone", "SERVER_INST_XML=" + dir.resolve("server-inst.xml"), "CF_DEF_INST_NAME=cfusion",
            "IS_WINDOWS=false", "COLDFUSION_VERSION=ColdFusion 2023", "INSTALLER_UI=GUI", "HOTFIX_APIMANAGER=false",
            "APIMANAGER_EXISTS=false", "INSTALLER_TYPE_1=server", "J2EE_CONST=j2ee", "CF_INSTANCE_ROOT=" + dir.resolve("cfusion"),
            "JETTY_PATH=", "JETTY_SCRIPT_PATH=", "RESTART_JETTY=false", "COMMAND_INSTALL=false");
    }

    void set(String... variables)
    {
        for (String variable : variables)
            proxy.setVariable(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
    }

    void run(String action, boolean install) throws Exception
    {
        // Set before the action is created, because the actions' field initialisers read the
        // static proxy.
        CustomCodeAction.installerProxy = proxy;
        CustomCodeAction created = (CustomCodeAction) Class.forName("com.adobe.ia.action." + action).getDeclaredConstructor().newInstance();
        if (install)
            created.install(proxy);
        else
            created.uninstall(proxy);
    }

    List<String> calls(String inst) throws Exception
    {
        Path log = dir.resolve(inst + "/calls.log");
        // Waits up to 5 s (50 × 100 ms) for scripts an action may start without waiting; a log
        // that never appears gives an empty list.
        for (int i = 0; i < 50 && !Files.exists(log); i++)
            Thread.sleep(100);
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    @Test
    void stopStopsEachExistingInstance() throws Exception
    {
        run("ServersStartStopAction", false);
        // "gone" has no directory, yet the stop must not fail and must not block the others.
        assertEquals(List.of("coldfusion stop"), calls("cfusion"));
        assertEquals(List.of("coldfusion stop"), calls("inst2"));
    }

    @Test
    void silentStopUsesHotfixScript() throws Exception
    {
        set("INSTALLER_UI=SILENT", "INSTANCE_LIST=inst2");
        run("ServersStartStopAction", true);
        // The silent UI stops through coldfusion_hf instead of coldfusion.
        assertEquals(List.of("coldfusion_hf stop"), calls("inst2"));
    }

    @Test
    void startCleansUpdatesAndStarts() throws Exception
    {
        set("INSTANCE_LIST=cfusion,inst2");
        run("StartServersAction", true);
        for (String inst : new String[] {"cfusion", "inst2"})
        {
            // felix-cache is deleted before the instance starts.
            assertFalse(Files.exists(dir.resolve(inst + "/bin/felix-cache")));
            // Gives the start script time to log after the cfpm update.
            Thread.sleep(300);
            assertEquals("cfpm.sh update packages", calls(inst).get(0));
            // Either start script is accepted here.
            assertTrue(calls(inst).get(1).matches("coldfusion(_hf)? start"));
        }
    }

    @Test
    void j2eeTouchesOnlyInstanceRoot() throws Exception
    {
        set("INSTALLER_TYPE_1=j2ee");
        // Type j2ee works only on CF_INSTANCE_ROOT: inst2 keeps its cache and runs no script.
        run("StartServersAction", true);
        assertFalse(Files.exists(dir.resolve("cfusion/bin/felix-cache")));
        assertEquals(List.of("cfpm.sh update packages"), calls("cfusion"));
        assertTrue(Files.exists(dir.resolve("inst2/bin/felix-cache")));
        assertFalse(Files.exists(dir.resolve("inst2/calls.log")));
    }

    @Test
    void serviceStopCheckSetsAdminOnlyOnWindows() throws Exception
    {
        set("IS_ADMIN=unset");
        run("ServiceStopCheck", true);
        // Off Windows IS_ADMIN is left as it was.
        assertEquals("unset", proxy.substitute("$IS_ADMIN$"));
        set("IS_WINDOWS=true");
        run("ServiceStopCheck", true);
        assertEquals("false", proxy.substitute("$IS_ADMIN$"));
    }

    @Test
    void denyOnlyAdministratorsGroupGivesNoAdmin() throws Exception
    {
        // the whoami.exe that ServiceStopCheck runs, under the WINDIR that pom.xml sets
        Path whoami = Path.of(System.getenv("WINDIR") + "\\system32\\whoami.exe");
        set("IS_WINDOWS=true");
        try
        {
            // An Administrators entry marked deny only must not count as admin.
            Files.writeString(whoami, "#!/bin/sh\necho 'Administrators Alias S-1-5-32-544 Group used for deny only'\n");
            whoami.toFile().setExecutable(true);
            run("ServiceStopCheck", true);
            assertEquals("false", proxy.substitute("$IS_ADMIN$"));
            Files.writeString(whoami, "#!/bin/sh\necho 'Administrators Alias S-1-5-32-544 Mandatory group, Enabled group'\n");
            run("ServiceStopCheck", true);
            assertEquals("true", proxy.substitute("$IS_ADMIN$"));
        }
        finally
        {
            // Deleted in finally so the fake whoami never outlives the test.
            Files.delete(whoami);
        }
    }

    @Test
    void uninstallerCopiedToOtherInstance() throws Exception
    {
        Files.createDirectories(dir.resolve("cfusion/uninstall/resource"));
        Files.writeString(dir.resolve("cfusion/uninstall/resource/uninstaller.jar"), "jar");
        set("UNINSTALL_LAYOUT_SERVER_LIST=cfusion", "USER_MAGIC_FOLDER_7=" + dir.resolve("cfusion/uninstall"),
            "CF_INSTANCE_NAME=cfusion", "CF_LOGS=" + dir.resolve("cfusion/logs"));
        // A list with only the source instance copies nothing.
        run("UninstallServersListAction", true);
        assertFalse(Files.exists(dir.resolve("inst2/uninstall")));

        set("UNINSTALL_LAYOUT_SERVER_LIST=cfusion,inst2");
        run("UninstallServersListAction", true);
        assertEquals("jar", Files.readString(dir.resolve("inst2/uninstall/resource/uninstaller.jar")));
        List<String> properties = Files.readAllLines(dir.resolve("inst2/uninstall/installvariables.properties"));
        // CF_LOGS is rewritten to the target instance, while CF_INSTANCE_NAME keeps the source's
        // value.
        assertTrue(properties.contains("CF_LOGS=" + dir.resolve("inst2/logs")));
        assertTrue(properties.contains("CF_INSTANCE_NAME=cfusion"));
        // The properties file is written only for the copies, never for the source instance.
        assertFalse(Files.exists(dir.resolve("cfusion/uninstall/installvariables.properties")));
    }
}
