/*
 * Leaf node for one sequential object, shown only in RESULT views. It is labelled with the text of
 * its Id property and identified by an OIID that joins its object, class and object store ids.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.util.CmAbstractSequential;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class AbsSeqInst extends OtherNode {
  @Override
  public CmAbstractSequential getCurrentObject()
  {
    return (CmAbstractSequential )this.current;
  }
  public AbsSeqInst(GCDNode parent, CmAbstractSequential obj)
  {
    super(parent, ViewFilter.RESULT);

    this.current = obj;

    this.name = getIdProperty("Id").toString();
  }

  @Override
  public ImageDescriptor getImageDescriptor(Object object)
  {
    return Plugin.getImageDescriptor("res/icons/CustomObject.ico");
  }

  @Override
  public String getOIID()
  {
    // Each id loses its first and last character. For example, "{C3}" becomes "C3", giving
    // fnce:?objectId=C3&classId=...&objectStore=.... Ids shorter than two characters would make
    // substring throw.
    ObjectReference objRef = this.current.getObjectReference();

    String objId = objRef.getObjectIdentity();
    String classId = this.current.get_ClassDescription().get_Id().toString();
    String osId = objRef.getObjectStoreIdentity();

    // ids are stripped of their enclosing braces
    String oiid = "fnce:" + 
      "?objectId=" + objId.substring(1,objId.length()-1) +
      "&classId=" + classId.substring(1,classId.length()-1) +
      "&objectStore=" + osId.substring(1,osId.length()-1);

    return oiid;
  }

  @Override
  public int getCategory()
  {
    return -1;
  }
}
