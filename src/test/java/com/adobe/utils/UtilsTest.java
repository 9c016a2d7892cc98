package com.adobe.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest
{
    @TempDir
    Path dir;

    @Test
    void instanceListRules() throws Exception
    {
        Path xml = dir.resolve("server-inst.xml");
        Files.writeString(xml, "<servers><server><name>zeta</name><directory>/opt/cf/zeta</directory></server>"
            + "<server><name>alpha</name><directory>/opt/cf/alpha</directory><serviceName>CF alpha</serviceName></server></servers>");
        Map<String, String> instances = InstanceList.getInst(xml.toString());
        // Instances keep the order of the XML, zeta before alpha.
        assertEquals(List.of("zeta", "alpha"), List.copyOf(instances.keySet()));
        assertEquals("/opt/cf/alpha", instances.get("alpha"));
        // Only servers with a serviceName appear in the service map.
        assertEquals(Map.of("alpha", "CF alpha"), InstanceList.getInstanceServiceMap(xml.toString()));
        // A missing file gives an empty map, not an exception.
        assertTrue(InstanceList.getInst(dir.resolve("absent.xml").toString()).isEmpty());
    }

    /**
     * Returns a command that prints canned sc output, so parsing is tested without sc.exe.
     */
    String sc(String output) throws Exception
    {
        Path file = Files.createTempFile(dir, "sc", ".txt");
        Files.writeString(file, output);
        return "cat " + file;
    }

    @Test
    void scOutputRules() throws Exception
    {
        String qc = sc("[SC] QueryServiceConfig SUCCESS\r\n\r\n        BINARY_PATH_NAME   : \"C:\\ColdFusion\\CFusion\\bin\\coldfusionsvc.exe\"\r\n");
        // The match ignores case and slash direction and accepts a trailing slash.
        assertTrue(Executes.isServiceExists(qc, "c:/coldfusion/cfusion/", null));
        // A plain string prefix is not enough: "cf" must not match the CFusion folder.
        assertFalse(Executes.isServiceExists(qc, "C:\\ColdFusion\\cf", null));
        assertFalse(Executes.isServiceExists(sc("[SC] OpenService FAILED 1060\r\n"), "C:\\ColdFusion\\cfusion", null));

        assertTrue(Executes.isServiceRunning(sc("        STATE              : 4  RUNNING\n"), null));
        assertFalse(Executes.isServiceRunning(sc("        STATE              : 1  STOPPED\n"), null));
        // A command that cannot start counts as not running.
        assertFalse(Executes.isServiceRunning("no-such-sc query x", null));
    }

    @Test
    void execWaitsOrNot() throws Exception
    {
        // Standard output and error are both returned, in the order written.
        assertEquals("out\nerr\n", Executes.exec(sc("echo out; echo err >&2").replace("cat", "sh"), true, null));
        long start = System.currentTimeMillis();
        // Without waiting, exec returns "" at once; 2000 ms is well under the 5 s sleep.
        assertEquals("", Executes.exec("sleep 5", false, null));
        assertTrue(System.currentTimeMillis() - start < 2000);
        // A command that cannot start gives "" rather than throwing.
        assertEquals("", Executes.exec("/no/such/command", true, null));
    }
}
