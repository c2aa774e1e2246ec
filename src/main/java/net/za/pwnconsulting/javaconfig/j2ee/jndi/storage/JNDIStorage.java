/*
 * Declares the operations of a shared store of named objects: set, remove and get by exact name,
 * and test, list, remove and fetch by name prefix and equal content. Each change comes in two
 * forms, one that commits at once and one that only adds its statements to a caller's SQLBatch.
 */
package net.za.pwnconsulting.javaconfig.j2ee.jndi.storage;

import java.util.List;

import net.za.pwnconsulting.dblayer.trans.SQLBatch;
import net.za.pwnconsulting.javaconfig.exceptions.NoMatchFoundException;
import net.za.pwnconsulting.javaconfig.j2ee.jndi.JNDIException;

public interface JNDIStorage {

	/**
	 * This is the place to store objects such as ports that can be
	 * used by many JVMs simultaneously
	 */
	public void setObject(String pObjectToSaveName, Object pObjectToSave) throws JNDIException;
	/**
	 * Only adds statements to pSQLBatch; the caller must submit the batch for the change to take
	 * effect.
	 */
	public void setObjectTransacted(String pObjectToSaveName, Object pObjectToSave, SQLBatch pSQLBatch) throws JNDIException;
	public void removeObject(String pObjectToRemoveName) throws JNDIException;
	public void removeObjectTransacted(String pObjectToRemoveName,SQLBatch pSQLBatch) throws JNDIException;
	public Object getObject(String pObjectToRetrieveName) throws JNDIException, NoMatchFoundException;
	public boolean exists(String pObjectToEnquireName) throws JNDIException;
	/**
	 * The first argument is a name prefix, not a full name; content is compared with equals.
	 */
	public boolean existsObjectByContent(String pObjectToEnquireNameStartsWith, Object pObjectToFind) throws JNDIException;
	public void removeAllObjects(String pObjectToRemoveNameStartsWith) throws JNDIException;
	/**
	 * HAJNDIStorage returns Pair elements of name and object.
	 */
	public List enumerateObjects(String pObjectToEnquireNameStartsWith) throws JNDIException;
	public void removeObjectByContent(String pObjectToRemoveNameStartsWith,Object pObjectToRemove) throws JNDIException;
	public Object getObjectByContent(String pObjectToRetrieveNameStartsWith,Object pObjectToRetrieve) throws JNDIException, NoMatchFoundException;
}
