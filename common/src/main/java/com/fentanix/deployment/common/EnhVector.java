package com.fentanix.deployment.common;

import java.util.Vector;

/**
 * An enhanced Vector class that can be built from an array
 */
public class EnhVector<E> extends Vector<E>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds in array order; a null array throws NullPointerException.
	 */
	public EnhVector(E... e)
	{
		int numElements = e.length;

		for (int i = 0; i < numElements; i++) {
			add(e[i]);
		}
	}

}
