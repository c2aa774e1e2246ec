package net.za.pwnconsulting.javaconfig.j2ee.jndi.storage;

/**
 * Base of the shared object storages
 */
public abstract class AbstractJNDIStorage implements JNDIStorage
{
}
