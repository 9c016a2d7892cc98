package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Stops every listed server instance, then the hotfix API manager processes and the add-on
 * services. Install and uninstall do the same.
 */
public class ServersStartStopAction extends CustomCodeAction 
{
    /**
     * Field initializers run once at construction, so these hold the installer variables as they
     * were then, not when stop() runs.
     */
    String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
    String isWindows = installerProxy.substitute("$IS_WINDOWS$");
    String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
   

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
    public void install(InstallerProxy ip) throws InstallException
    {
        stop();
    }
    
    @Override
    public void uninstall(UninstallerProxy ip) throws InstallException 
    {
        stop();
    }
    
    protected void stop()
    {
        // $INSTANCE_LIST$ is comma separated. Each name must be a key of the server-inst.xml map,
        // otherwise new File(null) throws NullPointerException.
        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
        Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
        // For a version string "V" the default is "V Application Server"; on Windows a name from
        // server-inst.xml replaces it.
        String defaultInstServiceName = cfVersion + " Application Server";
        
        Map<String, String> instanceServiceMap = null;
        
        if (isWindows.equals("true")) {
            // service names that exist in server-inst.xml
            instanceServiceMap = InstanceList.getInstanceServiceMap(servInstXML);
            
            String serviceNameFromXML = instanceServiceMap.get(defaultInstName);
            
            // if there is a service name that already exists, override the service name
            if (serviceNameFromXML != null) {
                defaultInstServiceName = serviceNameFromXML;
            }
        }
        
        // StringTokenizer skips empty tokens, so "a,,b" stops a and b, and an empty list stops
        // nothing.
        StringTokenizer tokens = new StringTokenizer(instList, ",");
                
        while(tokens.hasMoreElements()) {
            String inst = (String)tokens.nextElement();
            String instanceRoot = fullServerMaps.get(inst);
            
            // Instances whose root directory is missing are skipped silently.
            if (new File(instanceRoot).exists() == true) {
                if (isWindows.equals("true")){
                    
                    // get service name from instService
                    String serviceName = instanceServiceMap.get(inst);
                
                    // The default instance always gets the default name. Another instance gets
                    // "<default> <inst>" when its mapped name is null or blank, so "inst2" becomes
                    // "\"V Application Server inst2\"". The quotes keep the spaces inside one sc
                    // argument.
                    if (inst.equals(defaultInstName)) {
                        serviceName = "\"" + defaultInstServiceName + "\"";
                    } else {
                        // for instances that does not contain service name in server-inst.xml
                        if (serviceName == null || serviceName.trim().isEmpty()) {
                            serviceName = "\"" + defaultInstServiceName + " " + inst + "\"";
                        } else {
                            serviceName = "\"" + serviceName + "\"";
                        }
                    }
            
                    String stopServiceCommand = "sc stop " + serviceName;
                    String qcServiceCommand = "sc qc " + serviceName;
                    
                    boolean isServiceRunning = true;

                    boolean isServiceExists = Executes.isServiceExists(qcServiceCommand, instanceRoot, installerProxy);
                
                    if (isServiceExists) {
                        String queryServiceCommand = "sc query " + serviceName;
                        isServiceRunning = Executes.isServiceRunning(queryServiceCommand, installerProxy);
                        if (isServiceRunning){
                            // Records per instance whether the service was running before the
                            // stop, e.g. $inst2PRE_INST_TIME_SVC_RUNNING$.
                            installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "true");
                        } else{
                            // SERVICE IS THERE BUT STOPPED
                            installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "false");
                        }
                    } else {
                        installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "false");
                        // NO SERVICE EXISTS
                        isServiceRunning = false;
                    }
                    
                    // if service is running , do sc stop
                    if (isServiceRunning == true) {
                        Executes.exec(stopServiceCommand, true, installerProxy);
                        // A running service is stopped through sc only. The stop script below runs
                        // when the service is missing or already stopped.
                        continue;
                    }
                
                    String stopCommand = instanceRoot + "/bin/coldfusion stop";
                    Executes.exec(stopCommand, true, installerProxy);
                } else {
                    String installerUI = installerProxy.substitute("$INSTALLER_UI$");
                    String stopCommand = "";
                    // Silent installs on a '/' file system use the _hf script variant.
                    if (installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/') {
                        stopCommand = instanceRoot + "/bin/coldfusion_hf stop";
                    } else {
                        stopCommand = instanceRoot + "/bin/coldfusion stop";
                    }
                    Executes.exec(stopCommand, true, installerProxy);
                }
            }
        }
        String isHF = installerProxy.substitute("$HOTFIX_APIMANAGER$");
        String isAPIMExists = installerProxy.substitute("$APIMANAGER_EXISTS$");
        if (isHF.equals("true") && isAPIMExists.equals("true")) {
            // APIManager root path is taken from the installer variable
            String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
            String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");
            
            if (isWindows.equals("true")) {
                // The API manager itself is stopped only when $APIMANAGER_INVM$ contains "false".
                // Analytics and datastore stop either way.
                if (apiManagerInvm.contains("false")){
                    String stopAPIManagerServiceCommand = "sc stop " + installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$");
                    Executes.exec(stopAPIManagerServiceCommand, true, installerProxy);
                }
                String stopAnalyticsServiceCommand = "sc stop " + installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$");
                Executes.exec(stopAnalyticsServiceCommand, true, installerProxy);
                String stopDatastoreServiceCommand = "sc stop " + installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$");
                Executes.exec(stopDatastoreServiceCommand, true, installerProxy);
                // run the APIManager stop script
                Executes.exec(apiManagerRootPath +"/bin/stop.bat", true, installerProxy);
            }
            else {
                if (apiManagerInvm.contains("false")){
                    // Kills with -9 every process whose ps line contains the word, whatever its
                    // owner; grep -v grep keeps the grep itself out.
                    String[] APIMcmd={"/bin/sh", "-c", "ps -ef | grep Groot | grep -v grep|awk '{print $2}'|xargs kill -9"};
                    Executes.execStringArray(APIMcmd, true, installerProxy);
                }
                
                String[] DScmd={"/bin/sh", "-c", "ps -ef | grep redis | grep -v grep|awk '{print $2}'|xargs kill -9"};
                Executes.execStringArray(DScmd, true, installerProxy);
                String[] AScmd={"/bin/sh", "-c", "ps -ef | grep elasticsearch | grep -v grep|awk '{print $2}'|xargs kill -9"};
                Executes.execStringArray(AScmd, true, installerProxy);
            }
            
        }

        String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
        String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
        String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
        
        if (isWindows.equals("true")){
            if (restartOdbc != null && restartOdbc.equals("true")) {
                
                String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server\"";
                String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent\"";
                
                Executes.exec("sc stop " + odbcServiceSrvName, true, installerProxy);
                Executes.exec("sc stop " + odbcServiceAgentName, true, installerProxy);
            }

            if (restartJetty != null && restartJetty.equals("true")) {            
                String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");
                Executes.exec("sc stop " + addOnServiceName, true, installerProxy);
                // WAIT AFTER STOPPING THE SERVICE
                try {  
                    // Waits 30 s after the stop; an interrupt is printed and the method carries
                    // on.
                    Thread.sleep(30000);  
                } catch(InterruptedException e) {  
                    e.printStackTrace();  
                }  
            }

            if (restartDotnet != null && restartDotnet.equals("true")){            
                String dotnetServiceName = "\"" + cfVersion + " .NET Service\"";
                Executes.exec("sc stop " + dotnetServiceName, true, installerProxy);
            }
        } else {
            // Off Windows only the Jetty script is stopped, and only if the file exists.
            // $RESTART_ODBC$ and $RESTART_DOTNET$ are not consulted here.
            if (restartJetty != null && restartJetty.equals("true")) {            
                String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
                if (hfJettyScriptPath != null && new File(hfJettyScriptPath).exists() == true) {
                    Executes.exec(hfJettyScriptPath + " stop", true, installerProxy);
                    // WAIT AFTER STOPPING THE SERVICE
                    try {  
                        Thread.sleep(30000);  
                    } catch(InterruptedException e) {  
                        e.printStackTrace();  
                    }  
                }
            }
        }
   }
    
}
