/*
 * Generic base that stores source and destination pairs in insertion order, each pair with up to
 * two optional extra objects. Subclasses add pairs through the protected overloads of add and read
 * the package-visible vector directly to render them.
 */
package com.fentanix.deployment.common.util;

import java.util.Vector;

/**
 * Contains mapped source/destination pairs.
 * T depends on the subclass.
 */

abstract class Pairs<T> {
	Vector<Pair> pairs = new Vector<Pair>();

	public class Pair {
		T source;
		T dest;
		/**
		 * These stay null unless the three- or four-argument add is used.
		 */
		Object extra1 = null;
		Object extra2 = null;

		Pair(T source, T dest) {
			this.source = source;
			this.dest = dest;
		}

		Pair(T source, T dest, Object extra1) {
			this.source = source;
			this.dest = dest;
			this.extra1 = extra1;
		}

		Pair(T source, T dest, Object extra1, Object extra2) {
			this.source = source;
			this.dest = dest;
			this.extra1 = extra1;
			this.extra2 = extra2;
		}	
	}

	/**
	 * Neither nulls nor repeated sources are rejected, so the same source can be mapped more than
	 * once.
	 */
	protected void add(T source, T dest) {
		Pair pair = new Pair(source, dest);
		pairs.add(pair);
	}

	protected void add(T source, T dest, Object extra1) {
		Pair pair = new Pair(source, dest, extra1);
		pairs.add(pair);
	}

	protected void add(T source, T dest, Object extra1, Object extra2) {
		Pair pair = new Pair(source, dest, extra1, extra2);
		pairs.add(pair);
	}
}
