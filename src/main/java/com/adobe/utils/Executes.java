package com.adobe.utils;

import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.StringTokenizer;

/**
 * Runs the commands of the custom code actions and logs them with their output.
 */
public class Executes
{
    /**
     * Runs a command line, split as Runtime.exec splits it. With wait, returns the
     * command's output (stdout and stderr); without, starts it and returns "".
     */
    public static String exec(String command, boolean wait, InstallerProxy ip)
    {
        // StringTokenizer splits on whitespace only and does not treat quotes specially. For
        // example, sc qc "My Svc" becomes the four tokens sc, qc, "My and Svc".
        StringTokenizer tokens = new StringTokenizer(command);
        String[] commandArray = new String[tokens.countTokens()];
        for (int i = 0; i < commandArray.length; i++)
        {
            commandArray[i] = tokens.nextToken();
        }
        return execStringArray(commandArray, wait, ip);
    }

    public static String execStringArray(String[] command, boolean wait, InstallerProxy ip)
    {
        IASys.out.println("Executing: " + String.join(" ", command));
        try
        {
            ProcessBuilder builder = new ProcessBuilder(command);
            if (!wait)
            {
                // Output is discarded so the child never stalls on a full pipe that nobody reads.
                builder.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
                return "";
            }
            // Merging stderr into stdout lets one read drain both streams, so neither pipe can
            // fill up and block the child.
            Process process = builder.redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream())
            {
                // Reads to end of stream before waitFor. Waiting first could hang once the output
                // is larger than the pipe buffer.
                in.transferTo(output);
            }
            process.waitFor();
            // Decoded with the platform default charset.
            String result = output.toString();
            IASys.out.println(result);
            return result;
        }
        catch (Exception e)
        {
            IASys.out.println("Could not run " + String.join(" ", command) + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * True when the service that "sc qc" describes exists and its BINARY_PATH_NAME lies under instanceRoot.
     */
    public static boolean isServiceExists(String qcCommand, String instanceRoot, InstallerProxy ip)
    {
        // Both paths are lowercased, use forward slashes and lose trailing slashes, so
        // C:\App\Inst\ and c:/app/inst compare equal.
        String root = normalize(instanceRoot);
        for (String line : exec(qcCommand, true, ip).split("\\R"))
        {
            int colon = line.indexOf(':');
            if (line.trim().startsWith("BINARY_PATH_NAME") && colon != -1)
            {
                // The first colon is the one after the key, so the drive letter's colon survives.
                // For example, BINARY_PATH_NAME   : "C:\App\Inst\bin\s.exe" gives
                // c:/app/inst/bin/s.exe.
                String binaryPath = normalize(line.substring(colon + 1).trim().replace("\"", ""));
                // The appended "/" keeps root c:/app/inst1 from matching c:/app/inst10/bin/s.exe.
                // Only the first BINARY_PATH_NAME line decides. A failed command yields "", which
                // gives false.
                return binaryPath.startsWith(root + "/");
            }
        }
        return false;
    }

    /**
     * True when the STATE line of "sc query" says RUNNING.
     */
    public static boolean isServiceRunning(String queryCommand, InstallerProxy ip)
    {
        for (String line : exec(queryCommand, true, ip).split("\\R"))
        {
            if (line.trim().startsWith("STATE"))
            {
                // Only the first STATE line is examined.
                return line.contains("RUNNING");
            }
        }
        return false;
    }

    private static String normalize(String path)
    {
        String normalized = path.replace('\\', '/').toLowerCase();
        while (normalized.endsWith("/"))
        {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
