/*
 * Extracts each entry of a zip stream under a directory. Every entry name is turned into a target
 * file through Util.destinoEnDirectorio, and file data is copied in 8 KB chunks. The
 * ZipInputStream, and with it the caller's stream, is closed in a finally block on success or
 * failure.
 */
package es.seltedor.cofag.api.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Descomprime un zip leido de un stream en un directorio.
 */
public class Unzip {
	static Logger logger = Logger.getLogger(Unzip.class);

	public static void storeZipStream(InputStream zip, String directorio) throws IOException {
		ZipInputStream zis = new ZipInputStream(zip);
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File destino = Util.destinoEnDirectorio(directorio, entry.getName());
				logger.debug("Unzip.storeZipStream(). Extrayendo: " + destino);
				if (entry.isDirectory()) {
					destino.mkdirs();
					continue;
				}
				// Parents are created here because a file entry can come before its directory
				// entry, or have none at all.
				destino.getParentFile().mkdirs();
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destino));
				try {
					byte[] buffer = new byte[8192];
					int leidos;
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies one file only.
					while ((leidos = zis.read(buffer)) != -1)
						out.write(buffer, 0, leidos);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
