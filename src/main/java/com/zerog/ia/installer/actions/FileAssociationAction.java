/*
 * Registers a Windows file-extension association in the registry as an installer action.
 * installSelf first checks that the action is valid, that the program exists and that the registry
 * is writable. It then updates an existing HKEY_CLASSES_ROOT extension key or creates a new one,
 * in both cases writing a ProgID key with type information, a DefaultIcon and one shell verb
 * command per verb entry. Success is judged by reading the keys back, giving status 99, with 98 on
 * failure and 95 when the action is skipped. The associated program is either the destination of a
 * linked FileAction or a typed path. The action listens to its linked file and icon actions and
 * drops them when they signal event type 1.
 */
package com.zerog.ia.installer.actions;

import com.zerog.ia.installer.Action;
import com.zerog.ia.installer.FileAction;
import com.zerog.ia.installer.GeneralAction;
import com.zerog.ia.installer.IAStatus;
import com.zerog.ia.installer.InstallPiece;
import com.zerog.ia.installer.VerbTableData;
import com.zerog.ia.installer.util.ClassInfoManager;
import com.zerog.ia.installer.util.InstallerUtil;
import com.zerog.util.IAResourceBundle;
import com.zerog.util.ZGUtil;

import java.beans.Beans;
import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import unnamed.RegistryAccess;
import unnamed.PermissionChecker;
import unnamed.TargetEvent;
import unnamed.TargetListener;
import unnamed.InstallLog;

public class FileAssociationAction extends GeneralAction implements TargetListener{
	/**
	 * Localized display strings looked up from the resource bundle when the class loads.
	 */
	public static final String UNKNOWN             = IAResourceBundle.getValue("Designer.Customizer.noApplicationSelected");
	public static final String NO_NAME             = IAResourceBundle.getValue("Designer.Customizer.noFileSpecified");
	public static final String NO_EXTENSION        = IAResourceBundle.getValue("Designer.Customizer.noExtensionSpecified");
	/**
	 * TAG and INSTALL_TAG carry a trailing space because they are prefixed directly to the file
	 * name in the visual name.
	 */
	public static final String TAG                 = IAResourceBundle.getValue("Designer.Action.FileAssociationAction.tag")+" ";
	public static final String INSTALL_TAG         = IAResourceBundle.getValue("Designer.Action.FileAssociationAction.installTag")+" ";
	public static final String DESCRIPTION         = IAResourceBundle.getValue("Designer.Action.FileAssociationAction.visualName");
	public static final String TITLE               = IAResourceBundle.getValue("Designer.Action.FileAssociationAction.visualName");

	/**
	 * Chooses the associated program: true means targetAction's installed destination, false means
	 * existingFilePath.
	 */
	public boolean     useInstalledFile       = true;
	public FileAction	targetAction;
	public String		existingFilePath       = "";
	public String		extension              = "";
	public String		mimeType               = "";
	/**
	 * Each entry becomes a shell\verb\command key under the ProgID; the constructor seeds one
	 * default entry.
	 */
	public Vector<VerbTableData>		verbsV                 = new Vector<VerbTableData>();
	public String		progID                 = "";
	public String		timeStamp              = "";
	public String		createdBy              = "";
	public String		friendlyTypeName       = "";

	/**
	 * Its destination path plus name is written as the DefaultIcon value; the value is empty when
	 * the action is null.
	 */
	public FileAction	iconTargetAction;

	public static final String SHELL_KEY      = "shell";
	public static final String COMMAND_KEY    = "command";
	/**
	 * Separates the extension, the error fragment and the error cause in status messages.
	 */
	public static final String CONNECTOR       = " : ";

	private final String SPACE                 = " ";
	private final String COMMA                 = ",";
	private final String EXE_EXTENSION         = ".exe";
	private final String COMMAND_SEQUENCE      = "1";
	private final String VERB_OPEN             = "open";
	private final String DISPLAY_OPEN          = "Open";
	private final String ARGUMENT_PLACEHOLDER  = "%1";


	static {
		// Registers the designer description and image for this action class.
		ClassInfoManager.registerClassInfo(FileAssociationAction.class, DESCRIPTION, "com/zerog/ia/designer/images/actions/AssocFileExtension.png");
	}

	/**
	 * Names the properties that are persisted; they must match the public fields above.
	 */
	public static String[] getSerializableProperties() {
		return new String[] { "targetAction", "useInstalledFile", "existingFilePath", "extension", "mimeType", "verbsV", "progID", "timeStamp", "createdBy", "friendlyTypeName", "iconTargetAction" };
	}

	/**
	 * Seeds an "Open" verb with argument "%1", so a fresh action produces a command such as
	 * "C:\app.exe" "%1".
	 */
	public FileAssociationAction() {
		super();
		VerbTableData verbObj=new VerbTableData();
		verbObj.setPropertyCommandSequence(COMMAND_SEQUENCE);
		verbObj.setPropertyVerb(VERB_OPEN);
		verbObj.setPropertyDisplayName(DISPLAY_OPEN);
		verbObj.setPropertyArgument(ARGUMENT_PLACEHOLDER);
		verbsV.add(verbObj);
	}


	/**
	 *	Applies only on Windows, outside pure mode, and when the action is in a valid state.
	 *
	 *	@param status a Hashtable
	 *
	 *	@return a boolean
	 */
	@Override
	public boolean checkRulesSelf(Hashtable status) {
		if (!ZGUtil.WIN32 || ZGUtil.getRunningPure() || isInInvalidState()) {
			return false;
		} else {
			return super.checkRulesSelf(status);
		}
	}

	@Override
	public String getVisualNameSelf() {
		String visualName       = "";
		// Design time uses TAG, while a running installer uses INSTALL_TAG.
		String sActionDescription = (Beans.isDesignTime()) ? TAG : INSTALL_TAG;

		if (getUseInstalledFile()) {
			if (getTargetAction() != null) {
				visualName = sActionDescription + getTargetAction().getDestinationName();
				// Strips one trailing separator, for example from a destination name that ends in
				// "\".
				if(visualName.endsWith("\\") || visualName.endsWith("/")) { //$NON-NLS-1$
					visualName=visualName.substring(0,visualName.length()-1);
				}
				return visualName;
			} else {
				return sActionDescription + UNKNOWN;
			}
		} else {
			if (getExistingFilePath() != null && !"".equals(getExistingFilePath())) { //$NON-NLS-1$
				return sActionDescription + getExistingFilePath();
			} else {
				return sActionDescription + NO_NAME;
			}
		}
	}

	@Override
	public IAStatus installSelf() {
	 	  // This default status 95 is returned unchanged when not on Windows or when the action is
	 	  // invalid.
	 	  IAStatus rc = new IAStatus(this, "", 95); //$NON-NLS-1$

		  if (!ZGUtil.WIN32 || isInInvalidState()) {
			  return rc;
		  }

		  try{
			  String imgExtension=InstallerUtil.normalizeExtension(extension);
			  String sErrorFragment=IAResourceBundle.getValue("Designer.Action.FileAssociationAction.error");

			  // appExists only verifies a typed path; in installed-file mode it always passes.
			  if (!appExists()){
				  String errorMsg=imgExtension+CONNECTOR+sErrorFragment + CONNECTOR +IAResourceBundle.getValue("Designer.Action.FileAssociationAction.appNotFoundError");
				  return new IAStatus(this,errorMsg, 98);
			  }
			  if (!(InstallerUtil.hasRegistryAccess())) {
				  String errorMsg=imgExtension+CONNECTOR+sErrorFragment+ CONNECTOR+IAResourceBundle.getValue("Designer.Action.FileAssociationAction.accessDeniedError");
				  return new IAStatus(this, errorMsg, 98);
			  }

			  String theTopKey="HKEY_CLASSES_ROOT\\"+imgExtension;
			  // An existing extension key is repointed at the ProgID; otherwise the whole key set
			  // is created from scratch.
			  if(InstallerUtil.registryKeyExists(theTopKey)){
				  updateAssociation(theTopKey);
			  }
			  else{
				  createAssociationKeys(theTopKey);
		  	  }
		  }
		  catch(Throwable t){
			  // Any Throwable from the registry work becomes a generic error status with code 98.
			  String errorMsg=buildErrorMessage();
			  return new IAStatus(this, errorMsg, 98);
		  }
		  finally{
			  // Runs on every exit from the try, including the early returns for a missing program
			  // or denied access.
			  InstallerUtil.closeRegistryAccess();
		  }

		  // Success is decided by reading the keys back rather than by the absence of exceptions,
		  // because writeProgIdEntries logs and swallows its own failures.
		  if(isRegistered()){
			  return  new IAStatus(this,"",  99);
		  }else{
			  String errorMsg=buildErrorMessage();
			  return new IAStatus(this, errorMsg, 98);
		  }
	}

	@Override
	public boolean isInInvalidState() {
		// Invalid when installed-file mode has no target, when path mode has a blank path, or when
		// the extension is blank.
		boolean defectiveFileName  = this.useInstalledFile && this.targetAction == null;
		boolean defectiveShortcut  = !this.useInstalledFile && this.existingFilePath.trim().equals("");
		boolean defectiveTarget    = this.targetAction == null && this.existingFilePath.trim().equals("");
		boolean unspecifiedExtension = this.extension.trim().equals("");

		return defectiveFileName || defectiveShortcut ||
			   unspecifiedExtension;
	}


	/*********************************************************************************************
	 *
	 * Private methods
	 *
	 *********************************************************************************************/

	private void createAssociationKeys(String topKey) {
		// Points the new extension key's default value at the ProgID and sets Content Type from
		// the trimmed MIME type, then builds the ProgID key.
		RegistryAccess registry = RegistryAccess.getInstance();
		String progId = this.getProgID();
		registry.createRegistryKey(topKey);
		registry.setRegistryKeyValue(topKey,"",progId); // default
		registry.setRegistryKeyValue(topKey,"Content Type",getMimeType().trim());// content type

		// Create HKey_Classes_Root child keys
		String childKey="HKEY_CLASSES_ROOT\\"+progId;
		// An existing ProgID key is cleared before it is rewritten; a blank ProgID skips the
		// clearing.
		if(progId.trim().length()!=0 && InstallerUtil.registryKeyExists(childKey)){
			InstallerUtil.clearProgId(progId);
		}

		registry.createRegistryKey(childKey);
		writeFileTypeInfo(childKey);
		writeProgIdEntries(progId);

		// log whether the keys were created.
		logKeyCreation(topKey,childKey);
	}


	/**
	 * Removes the current user's OpenWithProgids key for the extension. It then repoints the
	 * extension's default at the trimmed ProgID, clears and rewrites the ProgID entries, and
	 * resets the Content Type.
	 */
	private void updateAssociation(String topKey) {
		// A null ProgID is treated as empty.
		String actualObj=getProgID()==null?"":getProgID().trim();
		String progId="HKEY_CLASSES_ROOT\\"+actualObj;

		RegistryAccess registry = RegistryAccess.getInstance();
		// first delete the OpenWithProgids key
		String extension=InstallerUtil.normalizeExtension(getExtension());
		String withOpenKey="HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\"+extension+"\\OpenWithProgids";
		if(InstallerUtil.registryKeyExists(withOpenKey)){
			registry.deleteRegistryKey(withOpenKey);
		}
		registry.setRegistryKeyValue(topKey,"",actualObj); // default

		if(actualObj.trim().length()!=0 && InstallerUtil.registryKeyExists(progId)){
			InstallerUtil.clearProgId(actualObj);
		}
		writeProgIdEntries(actualObj);
		writeFileTypeInfo(progId);
		registry.setRegistryKeyValue(topKey,"Content Type",getMimeType());
		logKeyCreation(topKey,progId);
	}

	public static boolean canBeDisplayed(){
		 return PermissionChecker.hasPermission(Action.REQUIRED_PERMISSION);
	}

	@Override
	public boolean hasInstallPermissions()
	{
		return PermissionChecker.hasPermission(Action.REQUIRED_PERMISSION);
	}


		/**
		 * Creates the DefaultIcon and shell verb keys inside the HKEY_CLASSES_ROOT folder under the key, ProgID.
		 * @param progId
		 */
		private void writeProgIdEntries(String progId){
			RegistryAccess registry = RegistryAccess.getInstance();
			StringBuffer verbNames=new StringBuffer();
			try{

				String progIdName=progId;
				// DefaultIcon and shell live directly under HKEY_CLASSES_ROOT\<ProgID>.
				String childKey="HKEY_CLASSES_ROOT\\"+progIdName+"\\"+"DefaultIcon";
				String childKey2="HKEY_CLASSES_ROOT\\"+progIdName+"\\"+SHELL_KEY+"\\";

				// get the executable path to be associated with this registry key and use it for setting the arguments.
				String executablePath=getIconPath();
				String iconValueStr="";
				if(getIconTargetAction()!=null && getIconTargetAction().getDestinationPath()!=null){
					iconValueStr=getIconTargetAction().getDestinationPath()+getIconTargetAction().getDestinationName();
				}
				iconValueStr=iconValueStr.trim();

				// Create DefaultIcon key
				registry.createRegistryKey(childKey);
				registry.setRegistryKeyValue(childKey,"",iconValueStr);

				// Create the Shell Key
				// First sort the values in Verbs V table
				Collections.sort(getVerbsV());
				Iterator<VerbTableData> iterator=getVerbsV().iterator();
				while(iterator.hasNext()){
					VerbTableData verbTableData=iterator.next();
					String verbValue=verbTableData.getPropertyVerb().trim();
					String displayName=verbTableData.getPropertyDisplayName();
					// For example, an argument of "/p %1" becomes /p "%1", giving the command
					// value "C:\app.exe" /p "%1".
					String argument= quoteArguments(verbTableData.getPropertyArgument().trim());
					String subKey1=childKey2+verbValue.trim();
					String cmdKey=subKey1+"\\"+COMMAND_KEY;
					registry.createRegistryKey(cmdKey);
					registry.setRegistryKeyValue(cmdKey,"","\""+executablePath+"\""+ SPACE + argument);
					registry.setRegistryKeyValue(subKey1,"",displayName);// default verbs
					// Collects the verb names, for example "open,print,".
					verbNames=verbNames.append(verbValue+ COMMA);
				}// End of while
				String verbStr=verbNames.toString();

				// this will remove the , from the end.
				String verbsFinalList="";
				// Drops the last comma, so the shell key's default becomes "open,print"; an empty
				// vector yields "".
				if(verbStr.lastIndexOf(COMMA)!=-1){
					verbsFinalList=verbStr.substring(0,verbStr.lastIndexOf(COMMA));
				}
				else{
					verbsFinalList=verbStr;
				}
				registry.setRegistryKeyValue(childKey2,"",verbsFinalList);
			}catch(Throwable t){
				InstallLog.log(DESCRIPTION+":  Error occured while creating progID "+progId);
			}
		}

		/**
		 * Writes the type name, creator and time stamp values under the given key.
		 * @param topKey
		 */
		private void writeFileTypeInfo(String topKey){
			RegistryAccess registry = RegistryAccess.getInstance();
			// For example, an extension of "txt" gives the default "TXT File".
			String defTypeName=getExtension().toUpperCase()+" File";
			// The friendly name is variable-substituted first; a blank result falls back to the
			// default type name.
			String friendlyTypeNameObtained= getFriendlyTypeName().trim().length()==0? defTypeName : getFriendlyTypeName();
			registry.setRegistryKeyValue(topKey,"",friendlyTypeNameObtained);
			registry.setRegistryKeyValue(topKey,"FriendlyTypeName",friendlyTypeNameObtained);
			registry.setRegistryKeyValue(topKey,"CreatedBy",getCreatedBy());
			registry.setRegistryKeyValue(topKey,"TimeStamp",getTimeStamp());
		}


		public static boolean canBePreAction() {
			return false;
		}

		public static boolean canBePostAction() {
			return true;
		}

		@Override
		public void targetChanged(TargetEvent event) {
		  // Event type 1 from either linked action clears only that reference, and the setter also
		  // detaches this listener from it.
		  if (event.getEventType() == 1) {
			  if (event.getSource() == targetAction) {
				  setTargetAction(null);
			  } else if (event.getSource() == iconTargetAction) {
				  setIconTargetAction(null);
			  }
		  }
		}

		private  String getIconPath(){
			String subPath="";
			// Returns the program path used in every verb command: the installed destination path
			// plus name, or else the substituted typed path.
			if (useInstalledFile && targetAction != null) {
				subPath=targetAction.getDestinationPath()+targetAction.getDestinationName();
			} else {
				subPath=getExistingFilePath();
			}

		  // adjust value.
			subPath=ensureExtension(subPath);
			return subPath.trim();
		}

		// put quotes around the %1 that way folder name that might have spaces in them can be handled properly.
		private String quoteArguments(String argument) {
			StringBuffer updatedArg=new StringBuffer();
			// Splits on runs of whitespace, quotes each token that starts with "%", and rejoins
			// the tokens with single spaces.
			String[] individualArgs= argument.split("\\s+");
			for(int i=0;i<individualArgs.length;i++){
				String current=individualArgs[i].trim();
				if(current.startsWith("%")){
					current="\""+current+"\"";
				}
				updatedArg.append(current);
				updatedArg.append(SPACE);
			}
			return updatedArg.toString().trim();
		}

		// if we do not find an extension add .exe extension.
		private String ensureExtension(String filePath){
			String selected=filePath;
			if(filePath!=null){
				// Any dot in the path counts, even one in a folder name; for example,
				// "C:\my.apps\tool" is kept without ".exe".
				if(filePath.lastIndexOf(".")!=-1){
					return filePath;
				}
				else{
					selected=filePath+EXE_EXTENSION;
				}
			}
			return selected;
		}

		/*********************************************************************************************
		 *
		 * Get/Set methods
		 *
		 *********************************************************************************************/

		public boolean getUseInstalledFile() {
			return this.useInstalledFile;
		}

		public void setUseInstalledFile(boolean useInstalledFile) {
			this.useInstalledFile = useInstalledFile;
		}

		public FileAction getTargetAction() {
			return this.targetAction;
		}

		/**
		 * Moves the listener registration from the old target to the new one, so only the current
		 * target can clear itself.
		 */
		public void setTargetAction(FileAction targetAction) {
		  if (this.targetAction != null) {
			  this.targetAction.removeTargetListener(this);
		  }
			this.targetAction = targetAction;
		  if (this.targetAction != null) {
			  this.targetAction.addTargetListener(this);
		  }
		}

		public String getExistingFilePath() {
			// The field holds the raw value; callers receive it after installer variable
			// substitution.
			return InstallPiece.variableManager.substitute(existingFilePath);
		}

		public void setExistingFilePath(String existingFilePath) {
			this.existingFilePath = existingFilePath;
		}

		public String getExtension() {
			return extension;
		}

		public void setExtension(String extension) {
			this.extension = extension;
		}

		public FileAction getIconTargetAction() {
			return this.iconTargetAction;
		}

		public void setIconTargetAction(FileAction iconTargetAction) {
		  if (this.iconTargetAction != null) {
			  this.iconTargetAction.removeTargetListener(this);
		  }
			this.iconTargetAction = iconTargetAction;
		  // Mirrors setTargetAction for the icon source.
		  if (this.iconTargetAction != null) {
			  this.iconTargetAction.addTargetListener(this);
		  }
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public Vector<VerbTableData> getVerbsV() {
			return verbsV;
		}

		public void setVerbsV(Vector<VerbTableData> verbsV) {
			this.verbsV = verbsV;
		}

		public String getProgID() {
			return progID;
		}

		public void setProgID(String progID) {
			this.progID = progID;
		}

		public String getTimeStamp() {
			return timeStamp;
		}

		public void setTimeStamp(String timeStamp) {
			this.timeStamp = timeStamp;
		}

		public String getCreatedBy() {
			return createdBy;
		}

		public void setCreatedBy(String createdBy) {
			this.createdBy = createdBy;
		}

		public String getFriendlyTypeName() {
			return InstallPiece.variableManager.substitute(friendlyTypeName);
		}

		public void setFriendlyTypeName(String friendlyTypeName) {
			this.friendlyTypeName = friendlyTypeName;
		}


		/**
		 * Logs whether each key now exists; failures while checking are ignored.
		 */
		private void logKeyCreation(String topKey,String childKey){
			try{
				if(InstallerUtil.registryKeyExists(topKey)){
					InstallLog.log(DESCRIPTION+":  Created Windows registry key : "+topKey);
				}
				else{
					InstallLog.log(DESCRIPTION+":  Could not create Windows registry key : "+topKey);
				}
				if(InstallerUtil.registryKeyExists(childKey)){
					InstallLog.log(DESCRIPTION+":  Created Windows registry key : "+childKey);
				}else{
					InstallLog.log(DESCRIPTION+":  Could not create Windows registry key : "+childKey);
				}
			}catch(Exception ex){
				// Do nothing
			}
		}

		// Declone the piece.
		@Override
		public void declone(InstallPiece i) {
		  // Goes through the setters so that this instance registers as a listener on the linked
		  // actions it copies.
		  super.declone(i);
  		setTargetAction(((FileAssociationAction)i).getTargetAction());
  	  setIconTargetAction(((FileAssociationAction)i).getIconTargetAction());
		}

		@Override
		public void unregisterListeners() {
		  // Detaches from both linked actions without clearing the references.
		  if (targetAction != null) {
			  targetAction.removeTargetListener(this);
		  }
		  if (iconTargetAction != null) {
			  iconTargetAction.removeTargetListener(this);
		  }
		}


	  /********************************************************************************************
	   *
	   * Methods to check the state of registration.
	   *
	   *********************************************************************************************/


		// Check to see if the registration for this action has been made.
		private boolean isRegistered(){
			// Registered only if the extension key exists, the ProgID key exists and the
			// extension's default value equals the ProgID. Any exception counts as not registered.
			boolean success=false;
			try{
				RegistryAccess.getInstance();
				String imgExtension=InstallerUtil.normalizeExtension(extension);
				String theTopKey="HKEY_CLASSES_ROOT\\"+imgExtension;
				String childFilePath="HKEY_CLASSES_ROOT\\"+getProgID();
				boolean topKeyPresent=InstallerUtil.registryKeyExists(theTopKey);
				boolean childKeyPresent=InstallerUtil.registryKeyExists(childFilePath);
				boolean defaultValAdded=false;
				if(topKeyPresent){
					String str= new GetRegEntry().getRegValue(theTopKey,"");
					defaultValAdded=getProgID().equals(str);
				}
				if(topKeyPresent && childKeyPresent && defaultValAdded){
					success=true;
				}
			}catch(Exception ex){
				success=false;
			}
			return success;
		}

		private String buildErrorMessage(){
			StringBuffer errorMsg=new StringBuffer();
			// Produces "<extension> : <error fragment>" without a specific cause.
			String imgExtension=InstallerUtil.normalizeExtension(extension);
			String sErrorFragment=IAResourceBundle.getValue("Designer.Action.FileAssociationAction.error");
			errorMsg=errorMsg.append(imgExtension);
			errorMsg=errorMsg.append(CONNECTOR + sErrorFragment);
			return errorMsg.toString();
		}

		/**
		 * True in installed-file mode or when the typed path exists; an exception while checking
		 * also returns true.
		 */
		private boolean appExists(){
			boolean found=true;
			File file;
			String appName="";
			try{
				if(useInstalledFile){
					return found;
				}
				appName=this.getExistingFilePath();

				file=new File(appName);
				if(file!=null){
					if(file.exists()){
						return found;
					}
					else{
						return false;
					}
				}
				return found;
			}
			catch(Exception ex){
				return found;
			}
		}
}
