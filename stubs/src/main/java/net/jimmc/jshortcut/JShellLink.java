/*
 * Stand-in for net.jimmc.jshortcut.JShellLink (JShortcut: JNI + DLL creating Windows .lnk
 * shortcuts; Windows only, not on Maven Central). Only the members the configurator calls.
 * getDirectory gives, for each Windows special folder name ("programs", "common_programs",
 * "common_desktopdirectory", ...), a folder of that name under -Djshortcut.dir (default
 * <java.io.tmpdir>/jshortcut), made if missing. save writes <folder>/<name>.lnk, a text file
 * holding the target path; like the real one it fails when the folder does not exist.
 */
package net.jimmc.jshortcut;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class JShellLink {
	private String folder;
	private String name;
	private String path;

	public static String getDirectory(String carpeta) {
		File dir = new File(System.getProperty("jshortcut.dir", System.getProperty("java.io.tmpdir") + "/jshortcut"), carpeta);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void save() {
		try (FileWriter out = new FileWriter(new File(folder, name + ".lnk"))) {
			out.write(path + "\n");
		} catch (IOException e) {
			throw new RuntimeException("No se pudo guardar el acceso directo " + name + " en " + folder, e);
		}
	}
}
