/*
 * For a multi-server layout, gives each non-default instance in $UNINSTALL_LAYOUT_SERVER_LIST$ its
 * own copy of the uninstaller folder along with an installvariables.properties file. Every pass
 * dumps the installer's upper-case variables, rewriting values that lie under the default instance
 * root so they name the current instance. The default instance and single-server layouts get no
 * files, and the uninstall phase does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class UninstallServersListAction extends CustomCodeAction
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
	public void install(InstallerProxy installer) throws
			InstallException 
	{
		String instList = installerProxy.substitute("$UNINSTALL_LAYOUT_SERVER_LIST$");
		
		// uninstallation path
		String uninstallerPath = installerProxy.substitute("$USER_MAGIC_FOLDER_7$");
		String defaultInstanceName  = installerProxy.substitute("$CF_INSTANCE_NAME$");	
		String defaultInstanceRoot  = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		
		// tokenizing the server list argument
		StringTokenizer tokens = new StringTokenizer (instList, ",");
		// checking if layout was multi-server
		if (tokens.countTokens() > 1)
		{
			// When the list holds one name or none, the count check above skips all of this.
			while(tokens.hasMoreElements())
			{
				String curInst = (String)tokens.nextElement();				
				// setting up all the variables again for the current server
				String seperator = System.getProperty("line.separator");
				
				Enumeration vars = installerProxy.getVariables();
				StringBuffer allVars = new StringBuffer();
				
				while (vars.hasMoreElements())
				{				
					String var = (String)vars.nextElement();
					String val = "";				
					val = installerProxy.substitute("$" + var + "$");
					// Example: with default name "a", root "/x/a" and curInst "b", a value
					// "/x/a/lib" contains the root and becomes "/x/b/lib". replace changes every
					// occurrence of the default name within the value, not only the part inside
					// the root.
					if (!defaultInstanceName.equals(curInst) && val != null && val.contains(defaultInstanceRoot))
						val = val.replace(defaultInstanceName, curInst);
					
					String newVar = var.toUpperCase();
					// Only variables whose names are already fully upper-case are written;
					// mixed-case names are dropped.
					if (var.equals(newVar))
						allVars.append(var +"=" + val + seperator);
				}
				
				// skipped for the default instance
				if (!defaultInstanceName.equals(curInst))
				{
					// creating the uninstaller folder
					String currentInstUninstPath = uninstallerPath.replace(defaultInstanceName,curInst);
					// The per-instance path swaps the default name for curInst throughout
					// $USER_MAGIC_FOLDER_7$. A plain file already at that path is deleted so that
					// mkdir can create the folder there.
					File currentInstUninstFile = new File(currentInstUninstPath);
					if (currentInstUninstFile.exists() && currentInstUninstFile.isFile())
					{
						currentInstUninstFile.delete();
					}
					currentInstUninstFile.mkdir();
					
					// copying the uninstaller files
					CopyUtils.copyFolder(uninstallerPath, currentInstUninstPath, installerProxy);
					
					FileWriter varsFile = null;
					BufferedWriter varsFileB = null;
					try
					{
						varsFile = new FileWriter(new File(currentInstUninstPath + "/installvariables.properties"));
						varsFileB = new BufferedWriter(varsFile);
						// On Windows "C:\dir" is written as "C:\\dir", so a properties reader gets
						// back one backslash.
						String allIAVars = allVars.toString();
						// escaping backslashes for the properties format
						if (File.separatorChar == '\\')
							allIAVars = allIAVars.replace("\\", "\\\\");
						varsFileB.append(allIAVars);
						varsFileB.flush();
					}
					catch (IOException e)
					{
						IASys.out.println(e.getMessage());
					}
					finally
					{
						// Closing the BufferedWriter also closes the FileWriter it wraps; the
						// FileWriter is closed directly only when the wrapper was never created.
						try
						{
							if (varsFileB != null)
								varsFileB.close();
							else if (varsFile != null)
								varsFile.close();
						}
						catch (IOException e)
						{
							IASys.out.println(e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Nothing is done during uninstall.
	 */
	@Override
	public void uninstall(UninstallerProxy uninstaller) throws
			InstallException 
	{
		
	}

}
