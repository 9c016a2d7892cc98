/*
 * Installer custom action that brings the servers back up at the end of an install or uninstall.
 * Both entry points pick a path by comparing the $INSTALLER_TYPE_1$ value with $J2EE_CONST$:
 * jeeServerActions refreshes a single instance root, while startServers may first start the API
 * manager stack, then starts every instance named in $INSTANCE_LIST$, and finally restarts Windows
 * add-on services and a hotfix script. All settings come from installer variables resolved through
 * installerProxy, and every external step runs as a command through Executes.exec.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressWarnings("serial")
public class StartServersAction extends CustomCodeAction
{
    /**
     * Resolved once, when the action object is built; install and uninstall compare this pair of
     * values to choose the deployment path, and jeeServerActions checks them again.
     */
    String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
    String j2eeConst     = installerProxy.substitute("$J2EE_CONST$");
    /**
     * Lower-cased so the substring test for "windows" in jeeServerActions matches however the
     * platform capitalises its name; startServers relies on the $IS_WINDOWS$ variable instead.
     */
    String osName        = System.getProperty("os.name").toLowerCase();
    
    /**
     * Neither phase supplies status text, so both getters return null.
     */
    @Override
    public String getInstallStatusMessage()
    {
        return null;
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return null;
    }

    @Override
    public void install (InstallerProxy installer) throws InstallException
    {
        // Install and uninstall run identical logic, so the servers are restarted in whichever
        // phase this action is attached to.
        if (j2eeConst.equals(installerType))
        {
            jeeServerActions();
        }
        else
        {
            startServers();
        }
    }

    @Override
    public void uninstall (UninstallerProxy uninstaller) throws InstallException
    {
        if (j2eeConst.equals(installerType))
        {
            jeeServerActions();
        }
        else
        {
            startServers();
        }
    }

    
    /**
     * Prepares a single instance root: deletes its bin/felix-cache directory, runs the platform's
     * package update script, and on non-Windows hands the $JETTY_PATH$ tree to
     * $JETTY_RUNTIME_USER$. A failing update is only logged, so the ownership step still runs.
     */
    public void jeeServerActions ()
    {
        if (j2eeConst.equals(installerType))
        {
            String instanceRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
            CopyUtils.deleteDir(instanceRoot + "/bin/felix-cache");
            
            String updatePackagesCommand = "";
            // osName was lower-cased at construction, so any platform name containing "Windows"
            // gets the batch file; every other platform gets the shell script.
            if (osName.contains("windows"))
            {
                updatePackagesCommand = instanceRoot + "/bin/cfpm.bat update packages";
            }
            else
            {
                updatePackagesCommand = instanceRoot + "/bin/cfpm.sh update packages";
            }
            try
            {
                Executes.exec(updatePackagesCommand, true, installerProxy);
            }
            catch (Throwable e)
            {
                // Any Throwable from the update, runtime errors included, ends here: it is
                // reported through the installer's CustomError service and otherwise swallowed,
                // and a failure of that logging is only printed.
                if (installerProxy != null) 
                {
                    try
                    {
                        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
                        customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
                        customMsg.log();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
        // This step runs whatever the installer type check above decided. It is skipped only when
        // $IS_WINDOWS$ resolves to exactly "true", and chown runs only when the path exists.
        String isWindows   = installerProxy.substitute("$IS_WINDOWS$");
        if (!isWindows.equals("true"))
        {
            String jettyPath        = installerProxy.substitute("$JETTY_PATH$");
            String jettyRuntimeUser = installerProxy.substitute("$JETTY_RUNTIME_USER$");
            if (jettyPath != null && new File(jettyPath).exists())
            {
                Executes.exec("chown -R " + jettyRuntimeUser + " " + jettyPath,
                        false, installerProxy);
            }
        }

    }
    
    /**
     * Starts the API manager stack when a hotfix is applied to an existing one, fixes ownership of
     * the $JETTY_PATH$ tree, then walks the comma-separated $INSTANCE_LIST$ and, for each
     * instance, clears its cache, updates packages and launches it, pausing 1.5 s before the next.
     * Instance roots come from the map parsed out of $SERVER_INST_XML$; on Windows, service names
     * come from the same file.
     */
    public void startServers ()
    {
        String instList					  = installerProxy.substitute("$INSTANCE_LIST$");
        String defaultInstName            = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfVersion                  = installerProxy.substitute("$COLDFUSION_VERSION$");
        String isWindows                  = installerProxy.substitute("$IS_WINDOWS$");
        // The API manager block is entered only when both $HOTFIX_APIMANAGER$ and
        // $APIMANAGER_EXISTS$ resolve to exactly "true".
        if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true")
                && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true"))
        {
            String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
            String redisserverPath = apiManagerRootPath + "/database/datastore/redis-server";
            String analyticsserverPath = apiManagerRootPath + "/database/analytics/bin/elasticsearch";
            String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");
            String dsRunning = "";
            String asRunning = "";
            boolean dsUP     = false;
            boolean asUP     = false;
    
            String analyticsServiceName = installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$");
            String redisServiceName = installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$");
            String startAPIManagerServiceCommand = "sc start " + installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$");
    
            if (isWindows.equals("true"))
            {
    
                // Each description is queried once, before the loop. A service whose output
                // contains "service does not exist" is never started, so its running string stays
                // empty.
                String analyticsserviceDescription  = Executes.exec ("sc qdescription " + analyticsServiceName, true, installerProxy);
                String redisserviceDescription      = Executes.exec ("sc qdescription " + redisServiceName, true, installerProxy);
                
                long startTime      = System.currentTimeMillis();
    
                // The sc start calls repeat until either output contains "running" or 15 seconds
                // (15 * 1000 ms) have passed since startTime. The loop ends as soon as one of the
                // two services reports running; it does not wait for both.
                do
                {
                    if (!analyticsserviceDescription.contains("service does not exist"))
                    {
                        String startAnalyticsServiceCommand = "sc start " + analyticsServiceName;
                        asRunning= Executes.exec (startAnalyticsServiceCommand, true, installerProxy);
                    }
    
                    if (!redisserviceDescription.contains("service does not exist"))
                    {
                        String startDatastoreServiceCommand = "sc start " + redisServiceName;
                        dsRunning=Executes.exec (startDatastoreServiceCommand, true, installerProxy);
                    }
                }
                while (!(asRunning.contains("running")) && !(dsRunning.contains("running"))
                        && (System.currentTimeMillis() - startTime) < (15 * 1000));
    
                if (new File(redisserverPath + ".exe").exists()
                        && dsRunning.toLowerCase().contains("running"))
                {
                    dsUP=true;
                }
                if (new File(analyticsserverPath + ".bat").exists()
                        && asRunning.toLowerCase().contains("running"))
                {
                    asUP=true;
                }
                // If redis and elastic are remote, asRunning and dsRunning are empty
                if (dsRunning.toLowerCase().contains("running"))
                {
                    dsUP=true;
                }
                if (asRunning.toLowerCase().contains("running"))
                {
                    asUP=true;
                }
                // The manager service is started here only when both stores count as up and
                // $APIMANAGER_INVM$ contains "false".
                if (dsUP && asUP && apiManagerInvm.contains("false"))
                {
                    Executes.exec (startAPIManagerServiceCommand, true, installerProxy);
                }
                // Second start path: if either store service is not registered but
                // bin\apimanager.exe exists under the manager root, the manager service is started
                // regardless of the up flags.
                if ((redisserviceDescription.contains("service does not exist")
                        || analyticsserviceDescription.contains("service does not exist"))
                        && new File(apiManagerRootPath + File.separator + "bin\\apimanager.exe").exists())
                {
                    //Redis and analytics are remote
                    Executes.exec (startAPIManagerServiceCommand, true, installerProxy);
                }
            }
            else
            {
    
                String installerUI          = installerProxy.substitute("$INSTALLER_UI$");
                String installFromCommand  = installerProxy.substitute("$COMMAND_INSTALL$");
    
                String apimserverPath = apiManagerRootPath + "/bin/apimanager";
    
                String ASExists       = installerProxy.substitute("$ANALYTICS_EXISTS$");
                String DSExists       = installerProxy.substitute("$DATASTORE_EXISTS$");
    
                String DScmd          = apiManagerRootPath + File.separator + "database/datastore/apimdatastore start";
                String DScmdhf        = apiManagerRootPath + File.separator + "database/datastore/apimdatastore_hf start";
                String AScmd          = apiManagerRootPath + File.separator + "database/analytics/bin/apimanalytics start";
                String AScmdhf        = apiManagerRootPath + File.separator + "database/analytics/bin/apimanalytics_hf start";
    
                // Outside Windows each component is started by running its script. The _hf variant
                // is used for silent installs on '/'-separator systems other than macOS when
                // $COMMAND_INSTALL$ is set to something other than "true", and it runs without
                // checking $ANALYTICS_EXISTS$. Otherwise the plain script runs only if that flag
                // contains "true".
                if (installerUI != null && installerUI.equals("SILENT")
                        && File.separatorChar == '/' && installFromCommand!=null
                        && !installFromCommand.equalsIgnoreCase("true")
                        && !System.getProperty("os.name").contains("Mac"))
                {
                    Executes.exec(AScmdhf, true, installerProxy);
                }
                else if (ASExists.contains("true"))
                {
                    Executes.exec(AScmd, true, installerProxy);
                }
    
                // Same condition as the analytics choice above, applied to the datastore scripts
                // and the $DATASTORE_EXISTS$ flag.
                if (installerUI != null && installerUI.equals("SILENT")
                        && File.separatorChar == '/' && installFromCommand!=null
                        && !installFromCommand.equalsIgnoreCase("true")
                        && !System.getProperty("os.name").contains("Mac"))
                {
                    Executes.exec(DScmdhf, true, installerProxy);
                }
                else if (DSExists.contains("true"))
                {
                    Executes.exec(DScmd, true, installerProxy);
                }
                // On macOS the manager is launched through sudo as the
                // $HOTFIX_APIMANAGER_MACRUNUSER$ account, and only when bin/apimanager exists and
                // $APIMANAGER_INVM$ contains "false". The branch that follows excludes macOS, so
                // the manager is not started a second time.
                if (new File(apimserverPath).exists()
                        && apiManagerInvm.contains("false")
                        && System.getProperty("os.name").contains("Mac"))
                {
                    String cmd = "sudo -u " + installerProxy.substitute("$HOTFIX_APIMANAGER_MACRUNUSER$");
                    Executes.exec(cmd + " " + apiManagerRootPath + File.separator + "bin/apimanager start", true, installerProxy);
                }
                if (installerUI != null && installerUI.equals("SILENT")
                        && File.separatorChar == '/' && installFromCommand!=null
                        && !installFromCommand.equalsIgnoreCase("true")
                        && new File(apimserverPath).exists()
                        && apiManagerInvm.contains("false")
                        && !System.getProperty("os.name").contains("Mac"))
                {
                    Executes.exec(apiManagerRootPath + File.separator + "/bin/apimanager_hf start", true, installerProxy);
                }
                else if (new File(apimserverPath).exists()
                        && apiManagerInvm.contains("false")
                        && !System.getProperty("os.name").contains("Mac"))
                {
                    Executes.exec(apiManagerRootPath + File.separator + "/bin/apimanager start", true, installerProxy);
                }
    
            }
        }
        
        // Same ownership change as in jeeServerActions, done on every non-Windows run whether or
        // not the API manager block ran.
        if (!isWindows.equals("true"))
        {
            String jettyPath        = installerProxy.substitute("$JETTY_PATH$");
            String jettyRuntimeUser = installerProxy.substitute("$JETTY_RUNTIME_USER$");
            if (jettyPath != null && new File(jettyPath).exists())
            {
                Executes.exec ("chown -R " + jettyRuntimeUser + " " + jettyPath,
                        false, installerProxy);
            }

        }

        // get the instance list
        String servInstXML = installerProxy.substitute("$SERVER_INST_XML$"); 
        // Maps each instance name to its root directory; every name in $INSTANCE_LIST$ is looked
        // up here to build its script paths.
        Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);

        boolean isProcessRunningAsRoot = false;
        if (!isWindows.equals("true"))
        {
            // id -u prints the numeric user id; output "0\n" trims to "0", which marks a root
            // process. A root process later always uses the plain start scripts rather than the
            // _hf ones.
            String executionResult = Executes.exec("id -u", true, installerProxy);            
            if (executionResult != null && executionResult.trim().equals("0"))
                isProcessRunningAsRoot = true;
        }
        
        Map<String, String> instanceServiceMap = null;
        // service names
        String defaultInstServiceName = cfVersion + " Application Server";
        // instanceServiceMap is filled only on Windows and is read only inside the Windows branch
        // of the loop, so elsewhere it stays null without being dereferenced. If $SERVER_INST_XML$
        // names a service for the default instance, that name replaces the "<version> Application
        // Server" fallback.
        if (isWindows.equals("true"))
        {
            instanceServiceMap = InstanceList.getInstanceServiceMap(servInstXML);
            String serviceNameFromXML = instanceServiceMap.get(defaultInstName);
            if (serviceNameFromXML != null) 
                defaultInstServiceName = serviceNameFromXML;
        }
        
        // starting the servers   
        StringTokenizer tokens = new StringTokenizer (instList, ",");
        while (tokens.hasMoreElements())
        {
            String inst = (String)tokens.nextElement();
            // checking for other multi-server instances
            String instanceRoot = fullServerMaps.get(inst);
            String startCommand = "";
            String updatePackagesCommand = "";
            String installerUI          = installerProxy.substitute("$INSTALLER_UI$");
            String installFromCommand  = installerProxy.substitute("$COMMAND_INSTALL$");
            CopyUtils.deleteDir(instanceRoot + "/bin/felix-cache");
            
            // Script choice, checked in order: a root process on non-Windows gets the plain start
            // script; otherwise a silent install on a '/'-separator system, with $COMMAND_INSTALL$
            // set to anything but "true", gets the _hf script; every other case gets the plain
            // script. Example: a non-root silent install with $COMMAND_INSTALL$ "false" takes the
            // _hf branch.
            if (isProcessRunningAsRoot && !isWindows.equals("true"))       
            {
                startCommand = instanceRoot + "/bin/coldfusion start";
            }
            else if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand!=null && !installFromCommand.equalsIgnoreCase("true"))
            {
                startCommand = instanceRoot + "/bin/coldfusion_hf start";
            }
            else
            {
                startCommand = instanceRoot + "/bin/coldfusion start";
            }

            // start the server
            if (isWindows.equals("true"))
            {                
                updatePackagesCommand = instanceRoot + "/bin/cfpm.bat update packages";
                try
                {
                    Executes.exec(updatePackagesCommand, true, installerProxy);
                }
                catch (Throwable e)
                {
                    if (installerProxy != null) 
                    {
                        try
                        {
                            CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
                            customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
                            customMsg.log();
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                }
                
                // Names are wrapped in double quotes because they contain spaces. With cfVersion
                // "V" and default instance "a": instance "a" becomes "V Application Server" (or
                // its XML name), an instance "b" missing from the map becomes "V Application
                // Server b", and a mapped instance keeps its mapped name.
                String serviceName = instanceServiceMap.get(inst);
                if (inst.equals(defaultInstName))
                    serviceName = "\"" + defaultInstServiceName + "\"";
                else if (serviceName == null)
                    serviceName = "\"" + defaultInstServiceName + " " + inst + "\"";
                else
                    serviceName = "\"" + serviceName + "\"";
                String serviceDescription= Executes.exec ("sc qdescription " + serviceName, true, installerProxy);
                // If no Windows service is registered under that name, the chosen start script is
                // run directly instead.
                if (serviceDescription.contains("service does not exist"))
                    Executes.exec (startCommand, false, installerProxy);
                else
                {
                    String startServiceCommand = "sc start " + serviceName;
                    Executes.exec (startServiceCommand, false, installerProxy);
                }
            }
            else
            {
                // Non-Windows instances are never started as services: the package update runs
                // first, with the same log-and-continue handling, and then the chosen start
                // script.
                updatePackagesCommand = instanceRoot + "/bin/cfpm.sh update packages";
                try
                {
                    Executes.exec(updatePackagesCommand, true, installerProxy);
                }
                catch (Throwable e)
                {
                    if (installerProxy != null) 
                    {
                        try
                        {
                            CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
                            customMsg.setLogDescription("Error while updating packages." + e.getLocalizedMessage());
                            customMsg.log();
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                }
                Executes.exec(startCommand, false, installerProxy);
            }
            
            try
            {
                // Waits 1.5 s after each launch before starting the next instance; an interrupt is
                // ignored and the loop carries on.
                Thread.sleep(1500);
            }
            catch (InterruptedException e)
            {
            }
        }

        // restarting the add-ons
        if (isWindows.equals("true"))
        {
            String restartOdbc  = installerProxy.substitute("$RESTART_ODBC$");
            String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
            String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");

            // Each add-on service restarts only when its restart flag resolves to exactly "true".
            // The ODBC add-on needs both its server and its agent service, and their quoted names
            // are built from cfVersion.
            if (restartOdbc != null && restartOdbc.equals("true"))
            {
                String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server\"";
                String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent\"";
                Executes.exec ("sc start " + odbcServiceSrvName, false, installerProxy);
                Executes.exec ("sc start " + odbcServiceAgentName,false, installerProxy);
            }
            if (restartJetty != null && restartJetty.equals("true"))
            {
                String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");
                Executes.exec ("sc start " + addOnServiceName, false, installerProxy);
            }
            if (restartDotnet != null && restartDotnet.equals("true"))
            {
                String dotnetServiceName = "\"" + cfVersion + " .NET Service\"";
                Executes.exec ("sc start " + dotnetServiceName, false, installerProxy);
            }
        }
        
        String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
        // Runs only when $JETTY_SCRIPT_PATH$ names an existing path, and uses the same three-way
        // choice as the instance start script to decide whether the _hf name is kept. replace
        // strips every "_hf", so "/a/run_hf" becomes "/a/run" for root processes and for
        // non-silent installs.
        if (hfJettyScriptPath != null && new File(hfJettyScriptPath).exists())
        {
            String hfJettyScriptPathToUse = "";
            String updatePackagesCommand = "";

            String installerUI         = installerProxy.substitute("$INSTALLER_UI$");
            String installFromCommand  = installerProxy.substitute("$COMMAND_INSTALL$");

            if (isProcessRunningAsRoot && !isWindows.equals("true"))
            {
                hfJettyScriptPathToUse = hfJettyScriptPath.replace("_hf","");
            }
            else if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand != null && !installFromCommand.equalsIgnoreCase("true"))
            {
                hfJettyScriptPathToUse = hfJettyScriptPath;
            }
            else
            {
                hfJettyScriptPathToUse = hfJettyScriptPath.replace("_hf","");
            }
            Executes.exec(hfJettyScriptPathToUse + " start", false, installerProxy);
        }
    }
 }
