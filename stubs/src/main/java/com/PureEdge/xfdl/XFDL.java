/* Stand-in for the forms library (outside code that can't be had); see README, "Stand-ins". */
package com.PureEdge.xfdl;

import java.io.InputStream;

import com.PureEdge.error.UWIException;

public interface XFDL {
	FormNodeP readForm(InputStream in, int flags) throws UWIException;
}
