package com.fentanix.deployment.common.operations;

import com.fentanix.api.admin.CmDatabaseConnection;
import com.fentanix.api.admin.DirectoryConfiguration;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.admin.PublishingConfiguration;
import com.fentanix.api.admin.ServerInstance;
import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.SubsystemConfiguration;
import com.fentanix.api.admin.VirtualServer;
import com.fentanix.api.collection.CmDatabaseConnectionSet;
import com.fentanix.api.collection.CmTextSearchServerSet;
import com.fentanix.api.collection.DITARenditionEngineConnectionSet;
import com.fentanix.api.collection.DirectoryConfigurationList;
import com.fentanix.api.collection.FixedContentDeviceSet;
import com.fentanix.api.collection.MarkingSetSet;
import com.fentanix.api.collection.PropertyTemplateSet;
import com.fentanix.api.collection.ServerInstanceSet;
import com.fentanix.api.collection.SiteSet;
import com.fentanix.api.collection.SubsystemConfigurationList;
import com.fentanix.api.collection.VirtualServerSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.VStatus;

import java.util.Iterator;

/**
 * Validates that we have the correct properties defined prior to performing a
 * move operation.
 * 
 */
public class MoveOSPrerequisites {
  private static final BaseLogger logger = BaseLogger.getBaseLogger(MoveOSPrerequisites.class,
      SubSystem.FDM);
  /**
   * Written by compareSoftwareVersions and read later by compareKeyServices, so one instance holds
   * the state of one source/destination pair.
   */
  private int srcVersion = 0;
  private int destVersion = 0;
  static final int VERSION_5_1_0_SCHEMA = 17;
  static final int VERSION_5_5_2_SCHEMA = 24;

  /**
   * get the major schema revision of this ECMDomain object
   * 
   * @param dom
   * @return the major part of the schema revision, or 0 if it is unavailable
   */
  static int getDomainVersion(ECMDomain dom) {
      int ver = 0;
      String verstr = null;
      try {
          verstr = dom.getDomain(true).getProperties().getStringValue("@osSchemaRevision");
      } catch(Exception e) {
          verstr = null;
      } finally {
          // Every getDomain(true) in this class is paired with popDomainSubject in a finally
          // block, so the pop runs even when the read throws.
          dom.popDomainSubject();
      }
      if (verstr != null && verstr.length() > 0) {
          try {
              // Only the text before the first dot counts, e.g. "24.1" gives 24; a non-numeric
              // part such as "x.1" gives 0.
              ver = Integer.valueOf(verstr.substring(0, verstr.indexOf(".")));
          } catch(java.lang.NumberFormatException e) {
              ver = 0;
          }
      }
      return ver;
  }
  /**
   * compareSoftwareversions This compares the schema versions of the source
   * and destination domains.
   * 
   * @param src
   * @param dest
   * @return int
   *         <p>
   *         0 == the versions are equal.
   */
  int compareSoftwareVersions(ECMDomain src, ECMDomain dest) {
    srcVersion = getDomainVersion(src);
    destVersion = getDomainVersion(dest);
    // 17 is VERSION_5_1_0_SCHEMA. A destination below it returns 10 before any comparison,
    // including an unreadable revision, which reads as 0.
    if (destVersion < VERSION_5_1_0_SCHEMA) {
         return VStatus.ERROR2;
    }
    if (srcVersion > destVersion) { //downgrade/
        return VStatus.ERROR;
    } else if (srcVersion < destVersion) { //upgrade the old domain
        return VStatus.WARN;
    }
    return VStatus.PASS;
  }

  /**
   * compareKeyServices compares the KeyServiceType and
   * KeyServiceConnection
   */
  public int compareKeyServices(ECMDomain src, ECMDomain dest) {
      String destKSType = null;
      String srcKSType = null;
      try {
          destKSType = dest.getDomain(true).get_KeyServiceType();
      } catch (EngineRuntimeException ere) {
          if (srcVersion >= VERSION_5_5_2_SCHEMA && destVersion > VERSION_5_5_2_SCHEMA) {
              throw ere;
          }
      }finally {
          dest.popDomainSubject();
      }
      try {
          srcKSType = src.getDomain(true).get_KeyServiceType();
      } catch (EngineRuntimeException ere) {
          if (srcVersion > VERSION_5_5_2_SCHEMA && destVersion > VERSION_5_5_2_SCHEMA) {
              throw ere;
          }
      }finally {
          src.popDomainSubject();
      }
    // srcVersion and destVersion are set only by compareSoftwareVersions, so that method must run
    // first on this instance; otherwise both are 0 and this always returns 0.
    if (srcVersion < VERSION_5_5_2_SCHEMA) {
        return VStatus.PASS;
    } else if (srcVersion == VERSION_5_5_2_SCHEMA) {
        if (destVersion < VERSION_5_5_2_SCHEMA) {
            return VStatus.PASS;
        } else if (destVersion == VERSION_5_5_2_SCHEMA) {
            return VStatus.WARN;
        } else {
            // A destination newer than the source at 24 returns 6 when it has no key service type,
            // and 5 when it has one.
            if ((destKSType == null) || (destKSType.trim().length() == 0)) {
                return VStatus.WARN1;
            } else {
                return VStatus.WARN;
            }
        }
    } else {
        // A source newer than 24 against a destination at or below 24 returns 0, whatever the key
        // service settings are.
        if (destVersion <= VERSION_5_5_2_SCHEMA) {
            return VStatus.PASS;
        } else if ((srcKSType == null) || (srcKSType.trim().length() == 0)) {
            return VStatus.PASS;
        } else { //source has valid KSType, check destination
            if ((destKSType == null) || (destKSType.trim().length() == 0)) {
                return VStatus.ERROR;
            } else if (diffValue(destKSType, srcKSType)) {
                return VStatus.ERROR1;
            }
            //else destKSType == srcKSType > check destKSConn
            String destKSConn = null;
            String srcKSConn = null;
            try {
                destKSConn = dest.getDomain(true).get_KeyServiceConnection(); 
            } catch (EngineRuntimeException ere) {
            }finally {
                dest.popDomainSubject();
            }
            try {
                srcKSConn = src.getDomain(true).get_KeyServiceConnection();;
            } catch (EngineRuntimeException ere) {
            }finally {
                src.popDomainSubject();
            }
            // The types already match here. A different connection returns 10 and an equal one
            // returns 7.
            if (diffValue(destKSConn, srcKSConn)) {
                return VStatus.ERROR2; //need to change KeyServiceConnection
            }
            else { //destKSConn == srcKSConn
                return VStatus.WARN2; //optionally change KeyServiceConnection
            }
        }
    }
  }

  /**
   * compareDirectoryConfigurations
   * 
   * @param src
   * @param dest
   * @return true if equal or dest Directory configs is a superset of src
   */
  boolean checkDirectoryConfigurations(ECMDomain src, ECMDomain dest) {
    DirectoryConfigurationList dcl1;
    DirectoryConfigurationList dcl2;
    try {
        dcl1 = src.getDomain(true).get_DirectoryConfigurations();
    } finally {
        src.popDomainSubject();
    }
    try {
        dcl2 = dest.getDomain(true).get_DirectoryConfigurations();
    } finally {
        dest.popDomainSubject();
    }
    // Both lists null counts as equal; only one null counts as different.
    if ((dcl1 == null) || (dcl2 == null)) {
      if (dcl1 == dcl2)
        return true;
      else
        return false;
    }
    // Allow a v.2 domain to have the same or more directory configurations as
    // v.1
    if (dcl2.size() < dcl1.size()) {
        logger.debug("size one " + dcl1.size() + " size two " + dcl2.size());
        return false;
    }
    // Configurations are paired by position, not by matching. Extra destination entries are never
    // looked at, and it2.next() cannot run out because the size check above ensures dest has at
    // least as many.
    Iterator<DirectoryConfiguration> it1 = dcl1.iterator();
    Iterator<DirectoryConfiguration> it2 = dcl2.iterator();
    while (it1.hasNext()) {
      DirectoryConfiguration dc1 = it1.next();
      DirectoryConfiguration dc2 = it2.next();
      if (diffValue(dc1.get_DirectoryServerHost(), dc2.get_DirectoryServerHost())) {
        return false;
      } else if (diffValue(dc1.get_DirectoryServerType(), dc2.get_DirectoryServerType())) {
        return false;
      } else if (diffValue(dc1.get_UserBaseDN(), dc2.get_UserBaseDN())) {
        return false;
      }
    }
    return true;
  }
  /**
   * Null equals only null; otherwise both values are compared after beautifyString, so case and
   * spaces around commas are ignored.
   */
  private boolean diffValue(String str1, String str2) {
    if (str1 == null) {
        if (str2 != null)
            return true;
        return false;
    } else if (str2 == null) {
        return true;
    }
   
    String beautify1 = beautifyString(str1);
    String beautify2 = beautifyString(str2);
    
    return (!beautify1.equals(beautify2));
  }

  /**
   * checkSites -- verify we have a Site in the dest domain before continuing
   * with the upgrade.
   * 
   * @param src
   * @param dest
   */
  int checkSites(ECMDomain src, ECMDomain dest) {
    SiteSet siteset = null;
    try {
        siteset = src.getDomain(true).get_Sites();
    } finally {
        src.popDomainSubject();
    }
    int i = 0;
    Domain destDom;
    try {
       destDom = dest.getDomain(true);
       Iterator<Site> it = siteset.iterator();
       while (it.hasNext()) {
           Site site = it.next();
           String siteName = site.get_Name();
           try {
               Site destSite = Factory.Site.fetchInstance(destDom, siteName, null);
               if (destSite == null) {
                   return VStatus.WARN2;
               }
           } catch (EngineRuntimeException ere) {
               // Only a not-found error fails the check. Any other engine error is ignored and the
               // site counts as present.
               if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
                   return VStatus.WARN2;
               }
           }
           i++;
       }
    } finally {
        dest.popDomainSubject();
    }
    // Returns 1 when every source site exists in the destination, and 0 when the source has no
    // sites.
    if (i != 0)
       return VStatus.PASS1;
    return VStatus.PASS;
  }

  /**
   * checkMarkingSets -- all sets in the source domain must be available on
   * destination domain before proceeding
   */
  int checkMarkingSets(ECMDomain src, ECMDomain dest) {
    MarkingSetSet srcMss = null;
    int ret = VStatus.PASS;
    try {
        srcMss = src.getDomain(true).get_MarkingSets();
    } finally {
        src.popDomainSubject();
    }
    if ((srcMss == null) || (srcMss.isEmpty())) {
      ret = VStatus.PASS; //OK, ok to move on since there is no content for this one
    } else {
      MarkingSetSet destMss = null;
      try {
          destMss = dest.getDomain(true).get_MarkingSets();
      } finally {
          dest.popDomainSubject();
      }
      if ((destMss == null) || (destMss.isEmpty())) {
        ret = VStatus.WARN2;
      } else {
        Iterator<MarkingSet> srcIt = srcMss.iterator();
        while (srcIt.hasNext()) {
          MarkingSet srcMs = srcIt.next();
          Id srcId = srcMs.get_Id();
          boolean match = false;
          Iterator<MarkingSet> destIt = destMss.iterator();
          while (destIt.hasNext()) {
            MarkingSet destMs = destIt.next();
            Id destId = destMs.get_Id();
            // Marking sets are matched by Id only, not by name.
            if (destId.equals(srcId)) {
              match = true;
              break;
            }
          }
          if (match == false) {
            ret = VStatus.WARN1; // dest must be superset of src
            return ret;
          }
        }
        // Returns 1 only when the destination has every source marking set.
        ret = VStatus.PASS1;
      }
    }
    return ret;
  }

  /**
   * checkFCDs -- verify that all source FCD Ids are present in the dest
   * domain before proceeding
   */
  int checkFCDs(ECMDomain src, ECMDomain dest) {
    FixedContentDeviceSet fcds = null;
    int ret = VStatus.PASS;
    try {
        fcds = src.getDomain(true).get_FixedContentDevices();
    } finally {
        src.popDomainSubject();
    }
    
    if ((fcds == null) || (fcds.isEmpty())) {
      ret = VStatus.PASS; //nothing to migrate to the destination domain
    } else {
      FixedContentDeviceSet destFcds;
      Domain destDom;
      try {
          destDom = dest.getDomain(true);
          destFcds = destDom.get_FixedContentDevices();
          // Returns 7 when the destination has no FCDs at all. Returns 6 when some are present but
          // one is missing, and 1 when all are present.
          if (destFcds.isEmpty()) {
              ret = VStatus.WARN2; // optionally move FCDs
          } else {
              // just check if all source FCDs present in dest domain
              ret = VStatus.PASS1;
              Iterator<FixedContentDevice> itFCD = fcds.iterator();
              while (itFCD.hasNext()) {
                  FixedContentDevice fcd = itFCD.next();
                  Id id = fcd.get_Id();
                  try {
                      // The fetched object is not used. Any exception while fetching by Id counts
                      // as a missing FCD.
                      FixedContentDevice destFCD = 
                              Factory.FixedContentDevice.fetchInstance(destDom, id, null);
                  } catch(Exception e) {
                      ret = VStatus.WARN1; // source FCD missing in dest domain
                      return ret;
                  }
              }
           }
        } finally {
            dest.popDomainSubject();
        }
    }
    return ret;
  }

  /**
   * Checks whether a DITARE is configured. checkREConnections -- fails if the
   * source domain has DITA rendition engine connections or any publishing
   * subsystem configuration.
   * 
   * @param src
   *          The source domain.
   */
  boolean checkREConnections(ECMDomain src) {
    try {
        Domain srcDom = src.getDomain(true);
        DITARenditionEngineConnectionSet drecs = srcDom.get_DITARenditionEngineConnections();
        if (!drecs.isEmpty()) {
          return false;
        }
        SiteSet ss = srcDom.get_Sites();
        Iterator<Site> it = ss.iterator();
        while (it.hasNext()) {
          // A PublishingConfiguration at the site, virtual server or server instance level fails
          // the check.
          Site s = it.next();
          VirtualServerSet vss = s.get_VirtualServers();
          Iterator<VirtualServer> it2 = vss.iterator();
          while (it2.hasNext()) {
            VirtualServer vs = it2.next();
            ServerInstanceSet sis = vs.get_ServerInstances();
            Iterator<ServerInstance> it3 = sis.iterator();
            while (it3.hasNext()) {
              ServerInstance si = it3.next();
              SubsystemConfigurationList scl = si.get_SubsystemConfigurations();
              if (checkSubSystems(scl)) {
                return false;
              }
            }
            SubsystemConfigurationList scl = vs.get_SubsystemConfigurations();
            if (checkSubSystems(scl)) {
              return false;
            }
          }
          SubsystemConfigurationList scl = s.get_SubsystemConfigurations();
          if (checkSubSystems(scl)) {
            return false;
          }
        }
        return true;
    } finally {
        src.popDomainSubject();
    }
  }

  /**
   * checkDatabaseConnections -- make sure there's a DBC whose properties
   * matches the src DBC before continuing with the upgrade.
   * Must exactly match Site, Name, Id, JNDIDatasource, JNDIXADatasource.
   * 
   * @param srcDBC
   */
  int checkDatabaseConnections(ECMDomain dest, CmDatabaseConnection srcDBC) {
	  int ret = VStatus.PASS;
	  CmDatabaseConnectionSet allDBCs = null;
      try {
          allDBCs = dest.getDomain(true).get_DatabaseConnections();
      } finally {
          dest.popDomainSubject();
      }

      // get the source DBC properties
      String name = srcDBC.get_DisplayName();
      Id id = srcDBC.get_Id();
      String jndi = srcDBC.get_JNDIDataSource();
      String jndiXA = srcDBC.get_JNDIXADataSource();
      String site = srcDBC.get_Site().get_DisplayName();
      
      Iterator<CmDatabaseConnection> it = allDBCs.iterator();
      while (it.hasNext()) {
          CmDatabaseConnection dbc = it.next();
          
          // Name, Id and both JNDI names are compared exactly. The loop stops at the first
          // connection that matches all five, or at the first that matches any of the four.
          boolean IsSameName = (dbc.get_DisplayName().compareTo(name) == 0);
          boolean IsSameId = (dbc.get_Id().compareTo(id) == 0 );
          boolean IsSameJndi =(dbc.get_JNDIDataSource().compareTo(jndi) == 0);
          boolean IsSameJndiXA = (dbc.get_JNDIXADataSource().compareTo(jndiXA) == 0);
          boolean IsSameSite =(dbc.get_Site().get_DisplayName().compareTo(site) == 0);

          if (IsSameName && IsSameId && IsSameJndi && IsSameJndiXA && IsSameSite) {
        	  // got a precise match, stop searching
        	  ret = VStatus.PASS1;
        	  break;
          }
          else if (IsSameName || IsSameId || IsSameJndi || IsSameJndiXA) {
        	  // partial match but the rest of the properties don't match up. 
        	  // fail the operation.
        	  ret = VStatus.ERROR;
        	  break;
          }

      }
	  // 0 means no destination connection shares any of the four values.
	  return ret;
  }
  /**
   * checkSubSystems
   * 
   * @param scl
   * @return true if subsystem configuration is a PublishingConfiguration
   */
  private boolean checkSubSystems(SubsystemConfigurationList scl) {
    Iterator<SubsystemConfiguration> it = scl.iterator();
    SubsystemConfiguration sc = null;
    while (it.hasNext()) {
      sc = it.next();
      if (sc instanceof PublishingConfiguration)
        return true;
    }
    return false;
  }

  /**
   * checkFullText - passes only when the source does not have a fulltext
   * server configured, or the servers cannot be read.
   * 
   * @param src
   */
  boolean checkFullText(ECMDomain src) {
    try {
        CmTextSearchServerSet tss = src.getDomain(true).get_TextSearchServers();
        if (!tss.isEmpty()) {
          return false;
        }
    } catch (EngineRuntimeException e) {
        // If the text search servers cannot be read, the check passes.
        return true;
    } finally {
        src.popDomainSubject();
    }
    return true;
  }

  private static final PropertyFilter propTempFilter;
  static {
     propTempFilter = new PropertyFilter();
     propTempFilter.addIncludeProperty(0, null, null, "PropertyTemplates", 
             null);
  }
  // fails if the object store has a "CanDeclare" property template
  boolean checkRMConfig(ECMDomain srcDomain, ObjectStore objStore) {
      try {
          // This method does not call getDomain(true), so it pushes the subject itself to keep the
          // push and pop balanced.
          srcDomain.pushDomainSubject();
          // The filter loads only PropertyTemplates at depth 0, and it must be fetched before
          // get_PropertyTemplates reads it.
          objStore.fetchProperties(propTempFilter);
          PropertyTemplateSet pts = objStore.get_PropertyTemplates();
          Iterator<PropertyTemplate> it = pts.iterator();
          while(it.hasNext()) {
              PropertyTemplate pt = it.next();
              // The display name must match exactly, including case.
              if (pt.get_DisplayName().equals("CanDeclare")) {
                  return false;
              }
          }
          return true;
      } finally {
          srcDomain.popDomainSubject();
      }
  }
  
  // trims and upper-cases each comma-separated part
  private String beautifyString(String str) {
      String ret = null;
      
      // String.split drops trailing empty parts, so "a, b," becomes "A,B", and so does " a ,B".
      String [] splits = str.split(",");
      if (splits.length != 1){
	      ret = splits[0].trim().toUpperCase();
	      for (int i = 1; i < splits.length; i++) {
	          ret += ",";
	          ret += splits[i].trim().toUpperCase();
	      }
      } else {
    	  ret = splits[0].trim().toUpperCase();
      }
      return ret;
  }
}
