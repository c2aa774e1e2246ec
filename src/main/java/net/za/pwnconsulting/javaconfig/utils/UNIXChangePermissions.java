package net.za.pwnconsulting.javaconfig.utils;

import java.io.File;

/**
 * Linux specific implementation of the ChangePermissions interface
 */
public class UNIXChangePermissions implements ChangePermissions {

	public void changeOwnership(File pBasePath, String pOwner, String pGroup, boolean pRecurse) throws java.io.IOException, InterruptedException {
		// Check if the base file was specified
		if (pBasePath == null) {
			throw new IllegalArgumentException("pBaseFile was not specified");
		}

		// Check if it is safe to perform this operation
		if (pBasePath.getCanonicalPath().equals("/")) {
			throw new IllegalArgumentException("pBaseFile may not refer to the root folder");
		}

		// Check if we have an owner and a group
		if (Utils.isEmptyString(pOwner) || Utils.isEmptyString(pGroup)) {
			throw new IllegalArgumentException("The owner and group must be specified");
		}

		// Change the owner
		Process vP = java.lang.Runtime.getRuntime().exec(
			(pRecurse) ? new String[] {"chown", "-R", pOwner, pBasePath.getAbsolutePath()} : new String[] {"chown", pOwner, pBasePath.getAbsolutePath()});
		String vError = readError(vP);
		if (vP.waitFor() != 0) {
			throw new java.io.IOException("The chown process failed ["+((vError != null) ? vError : "Unknown")+"]");
		}

		// Change the group
		vP = java.lang.Runtime.getRuntime().exec(
			(pRecurse) ? new String[] {"chgrp", "-R", pGroup, pBasePath.getAbsolutePath()} : new String[] {"chgrp", pGroup, pBasePath.getAbsolutePath()});
		vError = readError(vP);
		if (vP.waitFor() != 0) {
			throw new java.io.IOException("The chgrp process failed ["+((vError != null) ? vError : "Unknown")+"]");
		}
	}

	public void changePermission(File pBasePath, String pFilePermission, String pDirectoryPermission) throws java.io.IOException, InterruptedException {
		// Check if the base file was specified
		if (pBasePath == null) {
			throw new IllegalArgumentException("pBaseFile was not specified");
		}

		// Check if it is safe to perform this operation
		if (pBasePath.getCanonicalPath().equals("/")) {
			throw new IllegalArgumentException("pBaseFile may not refer to the root folder");
		}

		// Check if we have permissions for files and folders
		if (Utils.isEmptyString(pFilePermission) || Utils.isEmptyString(pDirectoryPermission)) {
			throw new IllegalArgumentException("The file and directory permissions must be specified");
		}

		// Apply the directory permission to all folders, then the file permission to all files
		Process vP = java.lang.Runtime.getRuntime().exec(
			new String[] {"find", pBasePath.getAbsolutePath(), "-type", "d", "-exec", "chmod", pDirectoryPermission, "{}", ";"});
		String vError = readError(vP);
		if (vP.waitFor() != 0) {
			throw new java.io.IOException("The find/chmod -d process failed ["+((vError != null) ? vError : "Unknown")+"]");
		}

		vP = java.lang.Runtime.getRuntime().exec(
			new String[] {"find", pBasePath.getAbsolutePath(), "-type", "f", "-exec", "chmod", pFilePermission, "{}", ";"});
		vError = readError(vP);
		if (vP.waitFor() != 0) {
			throw new java.io.IOException("The find/chmod -f process failed ["+((vError != null) ? vError : "Unknown")+"]");
		}
	}

	/**
	 * Read the error output of pProcess to its end, so that it can't block on a full pipe, and close its streams
	 * @return The first line of the error output, or null when there is none
	 */
	private static String readError(Process pProcess) throws java.io.IOException {
		pProcess.getOutputStream().close();
		pProcess.getInputStream().close();
		java.io.BufferedReader vReader = new java.io.BufferedReader(new java.io.InputStreamReader(pProcess.getErrorStream()));
		try {
			String vFirstLine = vReader.readLine();
			while (vReader.readLine() != null);
			return vFirstLine;
		} finally {
			vReader.close();
		}
	}
}
