package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.regex.Pattern;

/**
 * On Windows, stops a fixed service name whatever $COLDFUSION_VERSION$ holds, then sets
 * $IS_ADMIN$. Elsewhere it does nothing and $IS_ADMIN$ stays unset.
 */
public class ServiceStopCheck extends CustomCodeAction 
{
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
        String command = "sc stop \"ColdFusion 2021 Application Server\"";
        String isWindows = installerProxy.substitute("$IS_WINDOWS$");
        if (isWindows.equals("true")){
            Executes.exec(command, true, installerProxy);

            boolean isAdmin = isCurrentUserAdmin(installerProxy);
            installerProxy.setVariable("$IS_ADMIN$", String.valueOf(isAdmin));
        }
    }

    @Override
    public void uninstall(UninstallerProxy ip) throws InstallException 
    {
        
    }

    private boolean isCurrentUserAdmin(InstallerProxy ip) {
        // If WINDIR is unset the path begins with "null".
        String command=System.getenv("WINDIR") + "\\system32\\whoami.exe /groups";    
        String output = Executes.exec(command, true, installerProxy);
        
        // the Administrators group counts only when it is not marked deny-only (user account control without elevation)
        if(Pattern.compile("S-1-5-32-544(?![^\\r\\n]*deny only)").matcher(output).find())
        {
            return true;
        }
        
        // Fallback: the user counts as admin when querying this hive echoes its key name.
        String NTAuthority = "HKU\\S-1-5-19";
        command=System.getenv("WINDIR") + "\\system32\\reg.exe query \"" + NTAuthority + "\"";        
        output = Executes.exec(command, true, installerProxy);
        
        if(output.contains("S-1-5-19"))
        {
            return true;
        }
        else{
            return false;
        }
    }
}
