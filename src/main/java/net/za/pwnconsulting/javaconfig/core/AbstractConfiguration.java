package net.za.pwnconsulting.javaconfig.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import net.za.pwnconsulting.javaconfig.beans.BeanFactory;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;

/**
 * <p/>
 * Core configuration object
 * <p/>
 */

public abstract class AbstractConfiguration
  implements Configuration
{

  /**
   * The configuration file to use
   */
  private String mConfigFilePath;

  /**
   * The name of the Document
   */
  protected String mDocumentName;

  /**
   * The actual configuration object
   */
  protected Document mDocument;

  /**
   * The parameter object representing the global parameters
   * in this configuration
   */
  protected Settings mSettings;

  /**
   * The factory which allows usage of Bean Objects via Configuration
   * settings
   */
  protected BeanFactory mBeanFactory;

  /**
   * Logger for this object
   */
  protected final Logger mLogger = Logger.getLogger(this.getClass().getName());

  /**
   * State of the logMon status of this configuration
   */
  protected LMS mLogMonLogger = null;

  /**
   * Create the abstract instance
   */
  protected AbstractConfiguration()
  {
    mSettings = new Settings();

    // Ask the implementing class to give me the document name
    setDocumentName();

    // Create the initial factory which will be the center of all Beans
    // throughout the system
    mBeanFactory = new BeanFactory(this);
  }

  /**
   * This will <b>force</b> the implementation to define
   * the name of the document that it is intended to hold -
   * this will be verified against the value specified in
   * the configuration file
   */
  protected abstract void setDocumentName();

  /**
   * Initialise the configuration
   */
  public void init(String pConfigFilePath)
    throws ConfigurationException
  {
    // Organise the path name
    mConfigFilePath = pConfigFilePath;

    // The subclass must have named its document
    if (mDocumentName == null || mDocumentName.equals(""))
      throw new ConfigurationException("Document name was not specified in subclass");

    if (mConfigFilePath == null || mConfigFilePath.equals(""))
      throw new ConfigurationException("Config file path name was not specified");

    // Parse the config file
    try
    {
      org.dom4j.io.SAXReader vReader = new org.dom4j.io.SAXReader();
      vReader.setValidation(true);

      java.net.URL vInput = this.getClass().getResource(mConfigFilePath);
      if (vInput == null)
      {
        throw new ConfigurationException("Could not locate file ["+pConfigFilePath+"] " +
                                         "in classpath - maybe wrong classloader order?");
      }

      vReader.setEntityResolver(new org.xml.sax.EntityResolver() {
        public org.xml.sax.InputSource resolveEntity(String pPublicID, String pSystemID)
          throws org.xml.sax.SAXException, java.io.IOException
        {
          // The DTD is looked up on the classpath
          String vPath = Utils.makeProperString(pSystemID);

          // Strip the URL scheme, keeping the path
          vPath = vPath.substring(vPath.indexOf(":/")+1);

          // Ask through the Java API for a URL to the file
          java.net.URL vURL = this.getClass().getResource(vPath);
          if (vURL == null)
          {
            throw new ConfigurationException("Can not locate the DTD at for ["+this.getClass().getName()+"] from ["+vPath+"]");
          }

          // All good and well, return this to the listener
          return(new org.xml.sax.InputSource(vURL.openStream()));
        }
      });

      mDocument = vReader.read(vInput);

      // check root element
      String vRootElement = mDocument.getRootElement().getName();
      if (!(vRootElement.trim().equals(mDocumentName)))
      {
        throw new ConfigurationException("The XML configuration document is not a valid ["+mDocumentName+"] document ["+mConfigFilePath+"]");
      }

      // Check if global parameters specified, then load them
      org.dom4j.Node vNode = mDocument.selectSingleNode("/"+mDocumentName+"/parameters");
      if (vNode != null)
      {
        String vParamName;
        String vParamValue;

        int vCnt = Utils.getInt(mDocument.valueOf("count(/"+mDocumentName+"/parameters/param)"));
        for (int i=1;i<=vCnt;i++)
        {
          // Get the attributes
          vParamName = mDocument.valueOf("/"+mDocumentName+"/parameters/param["+i+"]/@name");
          vParamValue = mDocument.valueOf("/"+mDocumentName+"/parameters/param["+i+"]/@value");

          // Add them to the repository
          mSettings.addParameter(new Parameter(vParamName,vParamValue));
        }
      }

      // Check if host specific parameters are specified, in which case - load them as well
      vNode = mDocument.selectSingleNode("/"+mDocumentName+"/host_specific_parameters");
      if (vNode != null)
      {
        String vHostName;
        String vParamName;
        String vParamValue;

        int vHostCnt = Utils.getInt(mDocument.valueOf("count(/"+mDocumentName+"/host_specific_parameters/host)"));
        String vCurrentHost = null;
        boolean vFound = false;
        if (vHostCnt > 0)
        {
          try
          {
            // Determine the local hosts name
            vCurrentHost = InetAddress.getLocalHost().getHostName();
          }
          catch (UnknownHostException uhe)
          {
            throw new ConfigurationException("Could not determine the current machine's host name: "+uhe.getMessage(),uhe);
          }
        }

        Node vDefaultNode = null;

        // Check whether our hostname is in the list somewhere
        for (int i=1;i<=vHostCnt;i++)
        {
          // We have to check all elements because one of them might have a * node that we bypass if we locate our own node first
          // Get the attribute

          vHostName    = mDocument.valueOf("/"+mDocumentName+"/host_specific_parameters/host["+i+"]/@name");
          // Get but ignore
          String vHostDescription = mDocument.valueOf("/"+mDocumentName+"/host_specific_parameters/host["+i+"]/@description");
          if (Utils.isEmptyString(vHostName))
          {
            throw new ConfigurationException("Empty host name attribute found in the host_specific_parameters section for document ["+mConfigFilePath+"]");
          }
          if (Utils.makeProperString(vHostName).equals("*"))
          {
            // As soon as we find this, we gotta keep a reference to it..
            vDefaultNode = mDocument.selectSingleNode("/"+mDocumentName+"/host_specific_parameters/host["+i+"]");
            continue;
          }

          // We can have more than one node here; remember to split multiple
          String[] vHosts = vHostName.split(",");

          // Trim them down and make them for comparison
          for (int j=0;j<vHosts.length;j++)
          {
            vHosts[j] = Utils.makeProperString(vHosts[j].toUpperCase());
          }

          // Compare
          if (Arrays.asList(vHosts).contains(vCurrentHost.toUpperCase()))
            ; // We have a match
          else
            continue;

          // Add this to the list of params
          int vCnt = Utils.getInt(mDocument.valueOf("count(/"+mDocumentName+"/host_specific_parameters/host["+i+"]/param)"));
          for (int j=1;j<=vCnt;j++)
          {
            // Get the attributes
            vParamName  = mDocument.valueOf("/"+mDocumentName+"/host_specific_parameters/host["+i+"]/param["+j+"]/@name");
            vParamValue = mDocument.valueOf("/"+mDocumentName+"/host_specific_parameters/host["+i+"]/param["+j+"]/@value");

            mSettings.addParameter(new Parameter(vParamName,vParamValue));
          }

          // Indicate that we've found it
          vFound = true;
          break;
        } // going through nodes

        // If we have no hosts entry, or we found a matching hosts entry, no checks
        // else just check for * entries
        if (vHostCnt > 0 && !vFound)
        {
          if (vDefaultNode != null)
          {
            // there's a default node available - pick it up
            int vCnt = Utils.getInt(vDefaultNode.valueOf("count(./param)"));
            for (int j=1;j<=vCnt;j++)
            {
              // Get the attributes
              vParamName  = vDefaultNode.valueOf("./param["+j+"]/@name");
              vParamValue = vDefaultNode.valueOf("./param["+j+"]/@value");

              mSettings.addParameter(new Parameter(vParamName,vParamValue));
            }
          }
          else
          {
            throw new ConfigurationException("Could not locate the current host name ["+vCurrentHost+"] in the list of defined host_specific_parameters hosts in document ["+mConfigFilePath+"]");
          }
        } // checking for the vFound
      } // If the node exists

      // Initialise the entire configuration
      initConfig(mDocument);

      // And thereafter do the beans
      mBeanFactory.init();
    }
    catch (DocumentException de)
    {
      throw new ConfigurationException("Internal Error loading the configuration: "+de.getMessage(),de);
    }
  }

  /**
   * Initialises the Configuration AbstractConfiguration instance with a reference to
   * the underlying DOM4J document tree.  If the subclass does
   * not have any additional initialisation required (like
   * Singleton or something like that),
   * then this can just be an empty method.
   *
   * @param pDocument The reference to the dom4J document
   *
   * @throws ConfigurationException If an error occurred
   * trying to initialise the Configuration instance
   */
  protected abstract void initConfig(Document pDocument)
    throws ConfigurationException;


  /**
   * Obtains a specific value of a node within the document
   */
  public String getSpecificNode(String pXPathNodeName)
    throws ConfigurationException
  {
    try
    {
      String vNodeValue = mDocument.valueOf(pXPathNodeName);
      if ((vNodeValue == null) || (vNodeValue.equals("")))
      {
        throw new ConfigurationException("The XML configuration document does not contain the entry requested ["+pXPathNodeName+"]");
      }

      return(vNodeValue);
    }
    catch (ConfigurationException ce)
    {
      throw ce;
    }
    catch (Exception e)
    {
      throw new ConfigurationException("Internal Error locating the node in the configuration: "+e.getMessage(),e);
    }
  }

  /**
   * Checks the existence of a specific value of a node within the document
   */
  public boolean existsSpecificNode(String pXPathNodeName)
    throws ConfigurationException
  {
    try
    {
      String vNodeValue = mDocument.valueOf(pXPathNodeName);

      if ((vNodeValue == null) || (vNodeValue.equals("")))
      {
        return(false);
      }
      else
      {
        return(true);
      }
    }
    catch (Exception e)
    {
      throw new ConfigurationException("Internal Error locating the node in the configuration: "+e.getMessage(),e);
    }
  }

  /**
   * Obtain the bean factory of this configuration
   */
  public BeanFactory getBeanFactory()
  {
    return(mBeanFactory);
  }

  /**
   * Retrieve the set of settings attached to the configuration
   */
  public Settings getSettings()
  {
    return(mSettings);
  }

  /**
   * Shut the system down nicely
   */
  public void shutdown()
  {
    if (this.mBeanFactory != null)
      mBeanFactory.shutdown();

    mBeanFactory = null;
  }
}
