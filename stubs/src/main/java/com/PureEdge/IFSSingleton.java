/* Stand-in for the forms library (outside code that can't be had); see README, "Stand-ins". */
package com.PureEdge;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.PureEdge.error.UWIException;
import com.PureEdge.xfdl.FormNodeP;
import com.PureEdge.xfdl.XFDL;

public class IFSSingleton {
	/** The form reader, or null before DTK.initialize. */
	public static XFDL getXFDL() {
		if (!DTK.initialized)
			return null;
		return new XFDL() {
			public FormNodeP readForm(InputStream in, int flags) throws UWIException {
				try {
					DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
					f.setNamespaceAware(true);
					return new FormNodeP(f.newDocumentBuilder().parse(in).getDocumentElement());
				} catch (Exception e) {
					throw new UWIException("Cannot read form: " + e.getMessage());
				}
			}
		};
	}
}
