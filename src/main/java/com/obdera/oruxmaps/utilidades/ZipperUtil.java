package com.obdera.oruxmaps.utilidades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips folders.
 */
public class ZipperUtil {

	/**
	 * Writes the files of dir into the zip file zip, named relative to dir; with recursivo, those
	 * of its subfolders too.
	 */
	public void compressDirectory(String dir, String zip, boolean recursivo) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try {
			anyade(zos, new File(dir), "", recursivo);
		} finally {
			zos.close();
		}
	}

	private void anyade(ZipOutputStream zos, File dir, String prefijo, boolean recursivo) throws IOException {
		byte[] buf = new byte[8192];
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				if (recursivo)
					anyade(zos, f, prefijo + f.getName() + "/", true);
				continue;
			}
			zos.putNextEntry(new ZipEntry(prefijo + f.getName()));
			InputStream is = new FileInputStream(f);
			for (int n; (n = is.read(buf)) > 0;)
				zos.write(buf, 0, n);
			is.close();
			zos.closeEntry();
		}
	}
}
