package net.za.pwnconsulting.javaconfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.za.pwnconsulting.dblayer.DBLayer;
import net.za.pwnconsulting.dblayer.trans.SQLStatement;
import net.za.pwnconsulting.javaconfig.core.BasicConfiguration;
import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

/**
 * Boot code for the tests: loads configurations and adds them to the application context
 */
public class TestSupport {

    private static int mCount = 0;

    /**
     * Loads the configuration and adds it to the application context with a new,
     * empty H2 database (pool "test") holding the tables of javaconfig.sql
     */
    public static synchronized BasicConfiguration boot(String pPath) {
        BasicConfiguration vConfiguration = new BasicConfiguration();
        vConfiguration.init(pPath);
        Map vPools = new HashMap();
        vPools.put("test", "jdbc:h2:mem:test" + (++mCount) + ";DB_CLOSE_DELAY=-1");
        DBLayer vDBLayer = new DBLayer(vPools);
        vDBLayer.submitTransaction(new SQLStatement("runscript from 'classpath:/net/za/pwnconsulting/javaconfig/javaconfig.sql'", null, false), "test");
        new ApplicationContextLocator().getApplicationContext().addApplication(vConfiguration, vDBLayer);
        return vConfiguration;
    }

    /**
     * Writes a j2ee-app document onto the test classpath and loads it
     * @param pAttributes the attributes of the j2ee-app element
     * @param pLogger the content of the logger element
     * @param pRest the elements after global
     */
    public static synchronized BasicConfiguration load(String pAttributes, String pLogger, String pRest) throws Exception {
        String vName = "generated" + (++mCount) + ".xml";
        File vFile = new File(new File(TestSupport.class.getResource("/app.xml").toURI()).getParentFile(), vName);
        FileOutputStream vOut = new FileOutputStream(vFile);
        vOut.write(("<?xml version=\"1.0\"?>\n<!DOCTYPE j2ee-app SYSTEM \"classpath:/net/za/pwnconsulting/javaconfig/j2ee-app.dtd\">\n" +
                    "<j2ee-app " + pAttributes + "><global><logger>" + pLogger + "</logger></global>" + pRest + "</j2ee-app>").getBytes("UTF-8"));
        vOut.close();
        BasicConfiguration vConfiguration = new BasicConfiguration();
        vConfiguration.init("/" + vName);
        return vConfiguration;
    }

    /** The log4j logger element of the test documents */
    public static final String LOG4J = "<log4jlogger configfile_path=\"/log4j.properties\"/>";
}
