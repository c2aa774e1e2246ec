package net.za.pwnconsulting.javaconfig.utils;

import java.io.File;

/**
 * Changes the ownership and permissions of a tree of files
 */
public interface ChangePermissions {

	/** Change the owner and group of pBasePath (and everything below it when pRecurse is set) */
	public void changeOwnership(File pBasePath, String pOwner, String pGroup, boolean pRecurse) throws java.io.IOException, InterruptedException;

	/** Apply pDirectoryPermission to every folder and pFilePermission to every file of the tree at pBasePath */
	public void changePermission(File pBasePath, String pFilePermission, String pDirectoryPermission) throws java.io.IOException, InterruptedException;
}
