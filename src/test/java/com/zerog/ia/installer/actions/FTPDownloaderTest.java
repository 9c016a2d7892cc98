package com.zerog.ia.installer.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import unnamed.DownloadListener;
import unnamed.DownloadProgress;

class FTPDownloaderTest {

	@TempDir
	Path dir;
	FakeFtpServer server;
	byte[] first = new byte[3000];
	DownloadFile downloadFile = new DownloadFile();
	List<String> seen = new ArrayList<String>();

	@BeforeEach
	void startServer() {
		server = new FakeFtpServer() {
			{
				// Binds the fake server to loopback only.
				serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}
		};
		// Port 0 picks a free port, read back through getServerControlPort.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("cfuser", "secret", "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/pub"));
		// Bytes run 0..255 and repeat over the 3000 bytes, so reordered or dropped blocks change
		// the file.
		for (int i = 0; i < first.length; i++) {
			first[i] = (byte) i;
		}
		FileEntry entry = new FileEntry("/pub/first.bin");
		entry.setContents(first);
		files.add(entry);
		files.add(new FileEntry("/second.txt", "second"));
		server.setFileSystem(files);
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	FTPDownloader download(String paths, String password) throws Exception {
		// "<" separates several file paths within one URL.
		FTPDownloader downloader = new FTPDownloader("127.0.0.1:" + server.getServerControlPort() + paths, dir.toString(), "cfuser", 0, password, downloadFile);
		downloader.getListOfListeners().add(new DownloadListener() {
			public void setProgressText(String text) {
				seen.add(text);
			}

			public void downloadStarted() {
				seen.add("started");
			}

			public void downloadProgressed(DownloadProgress progress) {
				seen.add(progress.getFileName() + " " + progress.getPercent());
			}

			public void downloadEnded() {
				seen.add("ended");
			}
		});
		downloader.checkConnectivity();
		downloader.performDownload(new DownloadProgress(), downloadFile);
		return downloader;
	}

	@Test
	void downloadsEachFileOfTheUrl() throws Exception {
		// The total is the 3000 bytes of first.bin plus the 6 bytes of "second", for progress.
		downloadFile.setSizeSelf(first.length + 6);
		download("/pub/first.bin</second.txt", "secret");
		assertArrayEquals(first, Files.readAllBytes(dir.resolve("first.bin")));
		assertEquals("second", Files.readString(dir.resolve("second.txt")));
		assertEquals(List.of(dir.resolve("first.bin").toFile(), dir.resolve("second.txt").toFile()), downloadFile.getInstalledResources());
		assertEquals("started", seen.get(0));
		assertEquals("Downloading first.bin", seen.get(1));
		assertTrue(seen.contains("Downloading second.txt"));
		// The last progress report is the second file at 100, followed by "ended".
		assertEquals(List.of("second.txt 100", "ended"), seen.subList(seen.size() - 2, seen.size()));
	}

	@Test
	void wrongPasswordFlagsTheLoginFailure() {
		assertThrows(IOException.class, () -> download("/second.txt", "wrong"));
		// A failed login throws IOException and also sets the flag on the DownloadFile.
		assertTrue(downloadFile.isFlagForFtpLoginException());
	}

	@Test
	void anonymousDownloadWithoutPassword() throws Exception {
		UserAccount anonymous = new UserAccount("anonymous", null, "/");
		// A null password works when the account needs none.
		anonymous.setPasswordRequiredForLogin(false);
		server.addUserAccount(anonymous);
		download("/second.txt", null);
		assertEquals("second", Files.readString(dir.resolve("second.txt")));
	}

	@Test
	void existingFileKeptWhenNotToBeDownloaded() throws Exception {
		Files.writeString(dir.resolve("second.txt"), "mine");
		// With no dialog and no download, an existing file is kept and not recorded as installed.
		downloadFile.setShouldShowDialog(false);
		downloadFile.setShouldDownload(false);
		download("/second.txt", "secret");
		assertEquals("mine", Files.readString(dir.resolve("second.txt")));
		assertTrue(downloadFile.getInstalledResources().isEmpty());
	}
}
