/*
 * Walks an application through boot and use. It loads the configuration, creates the schema in an
 * in-memory H2 database, and registers both with the shared application context. It then prints
 * settings and a role's privileges, takes and releases one lock, and shuts the configuration down.
 * Registration has to come before any code that asks ApplicationContextLocator for the application
 * name, because that name is the one added last.
 */
package net.za.pwnconsulting.javaconfig.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.concurrent.locking.Lock;
import net.za.pwnconsulting.javaconfig.concurrent.locking.LockManager;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.security.Privilege;
import net.za.pwnconsulting.javaconfig.security.Role;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * Boots JavaConfig the way an application's boot code does: loads its
 * j2ee-app.xml, adds the application with an H2-backed DBLayer to the
 * application context, creates the tables, then reads settings and roles
 * back and takes and releases a table lock.
 */
public class ExampleMain {

    public static void main(String[] pArgs) throws Exception {

        BasicConfiguration vConfiguration = new BasicConfiguration();
        vConfiguration.init("/example/j2ee-app.xml");

        Map vPools = new HashMap();
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive for the life of the JVM, so the
        // tables the script creates are not dropped when the first connection closes.
        vPools.put("example", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        DBLayer vDBLayer = new DBLayer(vPools);
        vDBLayer.submitTransaction(new SQLStatement("runscript from 'classpath:/net/za/pwnconsulting/javaconfig/javaconfig.sql'", null, false), "example");
        // Adding records this application as the last one added and drops any cached bean factory
        // under the same name.
        new ApplicationContextLocator().getApplicationContext().addApplication(vConfiguration, vDBLayer);

        System.out.println("Application: " + vConfiguration.getAppName());
        // getParameterByName throws ConfigurationException when the parameter is undefined.
        System.out.println("Greeting:    " + vConfiguration.getSettings().getParameterByName("Greeting"));
        System.out.println("MaxUsers:    " + vConfiguration.getSettings().getParameterByName("MaxUsers"));

        // Throws ConfigurationException if no role is named Editor.
        Role vRole = vConfiguration.getRoles().getRoleByName("Editor");
        List vPrivileges = vRole.getPrivileges();
        for (int i = 0; i < vPrivileges.size(); i++) {
            Privilege vPrivilege = (Privilege)vPrivileges.get(i);
            System.out.println("Role " + vRole.getName() + " (id " + vRole.getUniqueId() + ") holds " +
                               vPrivilege.getName() + " = " + vPrivilege.getValue());
        }

        LockManager vLockManager = new LockManager();
        vLockManager.acquireLock("alice", "Document", Lock.LOCK_TYPE_EXCLUSIVE, Lock.LOCK_GRANULARITY_FINE, "42");
        Lock vLock = vLockManager.getLock("Document", "42");
        System.out.println("Lock " + vLock.getLockName() + "/" + vLock.getLockedObjectKey() + " held by " +
                           vLock.getLockOwner() + " since " + vLock.getLockedOn());
        vLockManager.releaseLock("Document", "42");
        System.out.println("Lock active after release: " + vLockManager.isLockActive("Document", "42"));

        vConfiguration.shutdown();
    }
}
