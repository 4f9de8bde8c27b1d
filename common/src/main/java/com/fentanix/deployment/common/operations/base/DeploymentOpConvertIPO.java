package com.fentanix.deployment.common.operations.base;

import com.fentanix.deployment.common.DeploymentDataIPO;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * This represents a convert operation.
 * 
 */
public abstract class DeploymentOpConvertIPO extends DeploymentOpConvert
		implements IDeploymentOpConvertIPO { 

	/**
	 * Created with the operation, so getDeploymentDataIPO never returns null.
	 */
	private DeploymentDataIPO deploymentData = new DeploymentDataIPO();
	/** whether destination files are deleted when the conversion fails */
	protected boolean deleteDestinationFilesOnError;
	/** the source deploy data set folder */
	protected String sourceDeployDataSet;
	/** the converted deploy data set folder */
	protected String convertedDeployDataSet;
	
	/** Returns the source deploy data set folder */
	public String getSourceDeployDataSet() {
		return this.sourceDeployDataSet;
	}
	/** Returns the deploy data set xml file within the source folder */
	public String getSourceDeployDataSetXMLFile() {
		// For example, "/data/src" gives "/data/src/deployDataSet1.xml". A null folder yields
		// "null/deployDataSet1.xml".
		return new StringBuilder(String.valueOf(this.sourceDeployDataSet)).
				append(File.separator).append("deployDataSet1.xml").toString(); //$NON-NLS-1$
	}
	/** Returns the converted deploy data set folder */
	public String getConvertedDeployDataSet() {
		return this.convertedDeployDataSet;
	}
	/** @see com.fentanix.deployment.engine.IDeploymentOpConvertIPO#getConvertedDeployDataSetName() */
	public String getConvertedDeployDataSetName() {
		// Same file name as the source, placed under the converted folder.
		return new StringBuilder(String.valueOf(this.convertedDeployDataSet)).
				append(File.separator).append("deployDataSet1.xml").toString(); //$NON-NLS-1$
	}
	/** Returns whether destination files are deleted when the conversion fails */
	public boolean shouldDeleteDestinationFilesOnError() {
		return this.deleteDestinationFilesOnError;
	}
	/** 
	 * Returns the source deploy data set name placed in the converted folder
	 */
	public String getDestinationDeployDataSetCatalogFileName() {
		// Keeps only the last name component of the source folder. For example, source "/data/src"
		// with converted "/out" gives "/out/src".
		return transposeSourceFileNameToDestinationDirectory(this.sourceDeployDataSet, this.convertedDeployDataSet);
	}
	
	/**
	 * Returns the content folder next to the source deploy data set xml file
	 */
	public String getSourceContentFolderName() {
		// Derived from the xml file path, not the folder field directly.
		String srcContentFolder = Util.useSamePathAsFirstFile(
				this.getSourceDeployDataSetXMLFile(), "Content"); 
		return srcContentFolder;
	}

	/**
	 * Returns the content folder next to the destination deploy data set
	 */
	public String getDestinationContentFolderName() {
		// Based on the transposed name, so it depends on both the source and converted folders.
		String destDeployDataSetCatalogFileName = getDestinationDeployDataSetCatalogFileName();
		String destContentFolder = Util.useSamePathAsFirstFile(
				destDeployDataSetCatalogFileName, "Content"); 
		return destContentFolder;
	}

	/** 
	 * protected constructor for instances of this class that are being
	 * created from an operation xml node 
	 */
	protected DeploymentOpConvertIPO(IEnums.InternalOpType opType, Node node) throws XPathExpressionException {
		// Version and tree location are read from the node; the folder fields stay unset here.
		super(opType, node);
	}
	
	/** 
	 * protected constructor for instances of this class that are being
	 * created programmatically 
	 */
	protected DeploymentOpConvertIPO(IEnums.InternalOpType opType) {
		// The folder fields and flag keep their defaults until a subclass sets them.
		super(opType);
	}
	
	/** @see com.fentanix.deployment.engine.IDeploymentOpConvertIPO#getDeploymentDataIPO() */
	public IDeploymentDataIPO getDeploymentDataIPO() {
		return this.deploymentData;
	}
	
}
