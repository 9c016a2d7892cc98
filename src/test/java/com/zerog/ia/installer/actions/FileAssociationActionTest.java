package com.zerog.ia.installer.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.util.ZGUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.RegistryAccess;

/** Runs the action against stubs/bin/reg, which pom.xml puts on the PATH with its registry folder. */
class FileAssociationActionTest {

	static final String OPEN_WITH = "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\.cfm\\OpenWithProgids";

	@TempDir
	Path dir;
	/**
	 * The folder of the fake registry, named by IA_REGISTRY.
	 */
	File registry = new File(System.getenv("IA_REGISTRY"));
	GetRegEntry entry = new GetRegEntry();
	/**
	 * WIN32 is static; tests change it, so it is saved here and restored after each test.
	 */
	boolean windows = ZGUtil.WIN32;

	@BeforeEach
	void emptyRegistry() {
		// Clears both hives so each test starts from an empty registry.
		RegistryAccess.getInstance().deleteRegistryKey("HKEY_CLASSES_ROOT");
		RegistryAccess.getInstance().deleteRegistryKey("HKEY_CURRENT_USER");
		ZGUtil.WIN32 = true;
	}

	@AfterEach
	void restorePlatform() {
		ZGUtil.WIN32 = windows;
	}

	int associate(String extension, String application) throws Exception {
		FileAssociationAction action = new FileAssociationAction();
		action.setUseInstalledFile(false);
		action.setExistingFilePath(application);
		action.setExtension(extension);
		action.setProgID("ColdFusion.Template");
		action.setMimeType("text/x-cfm");
		action.setCreatedBy("Adobe");
		// The result code is 99 when written, 98 when the application file is missing and 95 off
		// Windows.
		return action.installSelf().getCode();
	}

	String app() throws Exception {
		// The space in the name checks that the command path is quoted.
		return Files.createFile(dir.resolve("cf viewer.exe")).toString();
	}

	@Test
	void newAssociationIsWritten() throws Exception {
		// The extension is accepted without its dot; a leading dot is accepted too.
		assertEquals(99, associate("cfm", app()));
		assertEquals("ColdFusion.Template", entry.getRegValue("HKEY_CLASSES_ROOT\\.cfm", ""));
		assertEquals("text/x-cfm", entry.getRegValue("HKEY_CLASSES_ROOT\\.cfm", "Content Type"));
		// The friendly name comes from the extension: "cfm" gives "CFM File".
		assertEquals("CFM File", entry.getRegValue("HKEY_CLASSES_ROOT\\ColdFusion.Template", "FriendlyTypeName"));
		assertEquals("Adobe", entry.getRegValue("HKEY_CLASSES_ROOT\\ColdFusion.Template", "CreatedBy"));
		assertEquals("\"" + dir.resolve("cf viewer.exe") + "\" \"%1\"", entry.getRegValue("HKEY_CLASSES_ROOT\\ColdFusion.Template\\shell\\open\\command", ""));
		assertEquals("open", entry.getRegValue("HKEY_CLASSES_ROOT\\ColdFusion.Template\\shell", ""));
		// A value that is not set reads as null.
		assertNull(entry.getRegValue("HKEY_CLASSES_ROOT\\.cfm", "Absent"));
	}

	@Test
	void existingAssociationIsUpdated() throws Exception {
		RegistryAccess registry = RegistryAccess.getInstance();
		registry.setRegistryKeyValue("HKEY_CLASSES_ROOT\\.cfm", "", "Old.Prog");
		registry.setRegistryKeyValue("HKEY_CLASSES_ROOT\\ColdFusion.Template\\shell\\edit\\command", "", "old");
		registry.setRegistryKeyValue(OPEN_WITH, "Old.Prog", "");
		assertEquals(99, associate(".cfm", app()));
		assertEquals("ColdFusion.Template", entry.getRegValue("HKEY_CLASSES_ROOT\\.cfm", ""));
		// The old OpenWithProgids key and other shell verbs under the ProgID are removed.
		assertNull(RegistryAccess.reg("query", OPEN_WITH));
		assertNull(RegistryAccess.reg("query", "HKEY_CLASSES_ROOT\\ColdFusion.Template\\shell\\edit"));
		assertTrue(entry.getRegValue("HKEY_CLASSES_ROOT\\ColdFusion.Template\\shell\\open\\command", "").endsWith("\"%1\""));
	}

	@Test
	void absentApplicationWritesNothing() throws Exception {
		// A missing application writes nothing to the registry.
		assertEquals(98, associate("cfm", dir.resolve("absent.exe").toString()));
		assertNull(RegistryAccess.reg("query", "HKEY_CLASSES_ROOT\\.cfm"));
	}

	@Test
	void nothingDoneOffWindows() throws Exception {
		ZGUtil.WIN32 = false;
		assertEquals(95, associate("cfm", app()));
		// Off Windows the rules check fails and no hive folder is created.
		assertFalse(new FileAssociationAction().checkRulesSelf(new Hashtable()));
		assertFalse(new File(registry, "HKEY_CLASSES_ROOT").exists());
	}

	@Test
	void installNeedsAdministratorRights() {
		ZGUtil.WIN32 = false;
		// Off Windows, install permission means running as root.
		assertEquals(System.getProperty("user.name").equals("root"), new FileAssociationAction().hasInstallPermissions());
		ZGUtil.WIN32 = true;
		// With no whoami reporting an enabled Administrators group, the action is not shown.
		assertFalse(FileAssociationAction.canBeDisplayed());
	}

	@Test
	void denyOnlyAdministratorsGroupGivesNoRights() throws Exception {
		// a whoami in target/bin, which pom.xml puts on the PATH
		File whoami = new File(registry.getParentFile(), "bin/whoami");
		whoami.getParentFile().mkdirs();
		try {
			Files.writeString(whoami.toPath(), "#!/bin/sh\necho 'Administrators Alias S-1-5-32-544 Group used for deny only'\n");
			whoami.setExecutable(true);
			assertFalse(FileAssociationAction.canBeDisplayed());
			Files.writeString(whoami.toPath(), "#!/bin/sh\necho 'Administrators Alias S-1-5-32-544 Mandatory group, Enabled group'\n");
			assertTrue(FileAssociationAction.canBeDisplayed());
		} finally {
			// Deleted so later tests do not see this whoami.
			whoami.delete();
		}
	}
}
