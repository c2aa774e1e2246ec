/*
 * Holds one lock record: who owns it, the lock name, an int type and granularity, the key of the
 * locked object and when it was taken. Plain accessors carry the fields. Externalization writes
 * them in a fixed order followed by a version number that reading checks.
 */
package net.za.pwnconsulting.javaconfig.concurrent.locking;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class Lock
implements Externalizable {
	
	/**
	 * Written as the last value of each stream and compared on read, so a stream from a class with
	 * another number is rejected with an IOException.
	 */
	private static final long serialVersionUID=-4360486093608399427L;
	
	/**
	 * Type and granularity are plain ints; the constructor and setters accept any value, not only
	 * these constants.
	 */
	public static final int LOCK_TYPE_SHARED=0;
	public static final int LOCK_TYPE_EXCLUSIVE=1;
	public static final int LOCK_TYPE_UPDATE=2;
	
	public static final int LOCK_GRANULARITY_FINE=0;
	public static final int LOCK_GRANULARITY_COARSE=1;
	
	private String mLockOwner;
	private String mLockName;
	private int mLockType;
	private int mLockGranularity;
	private Object mLockedObjectKey;
	private Date mLockedOn;

	/**
	 * Externalizable objects are rebuilt through a public no-argument constructor before
	 * readExternal fills them.
	 */
	public Lock() {
	}

	public Lock(String pLockOwner, String pLockName, int pLockType, int pLockGranularity, Object pLockedObjectKey, Date pLockedOn) {
		mLockOwner=pLockOwner;
		mLockName=pLockName;
		mLockType=pLockType;
		mLockGranularity=pLockGranularity;
		mLockedObjectKey=pLockedObjectKey;
		mLockedOn=pLockedOn;
	}

	public String getLockOwner(){
		return mLockOwner;
	}

	public void setLockOwner(String newLockOwner){
		mLockOwner=newLockOwner;
	}

	public String getLockName(){
		return mLockName;
	}

	public void setLockName(String newLockName){
		mLockName=newLockName;
	}

	public int getLockType(){
		return mLockType;
	}

	public void setLockType(int newLockType){
		mLockType=newLockType;
	}

	public int getLockGranularity(){
		return mLockGranularity;
	}

	public void setLockGranularity(int newLockGranularity){
		mLockGranularity=newLockGranularity;
	}

	public Object getLockedObjectKey(){
		return mLockedObjectKey;
	}

	public void setLockedObjectKey(Object newLockedObjectKey){
		mLockedObjectKey=newLockedObjectKey;
	}

	public Date getLockedOn(){
		return mLockedOn;
	}

	public void setLockedOn(Date newLockedOn){
		mLockedOn=newLockedOn;
	}
	
	public void writeExternal(ObjectOutput pOut) throws IOException {
		pOut.writeObject(mLockedOn);
		// writeUTF cannot write null, so owner and name must be set before the lock is written.
		pOut.writeUTF(mLockOwner);
		pOut.writeUTF(mLockName);
		pOut.writeInt(mLockType);
		pOut.writeInt(mLockGranularity);
		pOut.writeObject(mLockedObjectKey);
		pOut.writeLong(Lock.serialVersionUID);
	}
	
	public void readExternal(ObjectInput pIn) throws IOException,ClassNotFoundException {
		// Reads must mirror writeExternal's order exactly: date, owner, name, type, granularity,
		// key, then the version number.
		mLockedOn=(Date)pIn.readObject();
		mLockOwner=pIn.readUTF();
		mLockName=pIn.readUTF();
		mLockType=pIn.readInt();
		mLockGranularity=pIn.readInt();
		mLockedObjectKey=pIn.readObject();
		
		long vUID = pIn.readLong();
		
		// The check runs after all fields are read, so on a mismatch this object's fields have
		// already been overwritten.
		if (vUID != Lock.serialVersionUID) {
			throw new IOException("Class version mismatch - required Lock class having UID ["+Lock.serialVersionUID+"], but got ["+vUID+"]");
		}
	}

}
