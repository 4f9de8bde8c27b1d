/*
 * Makes Observable.setChanged public so any caller can mark a change before notifyObservers.
 */
package com.fentanix.deployment.rcp.mvc;

import java.util.Observable;

public class MyObservable extends Observable {

	public MyObservable() {
		super();
	}

	@Override
	public void setChanged() {
		super.setChanged();
	}
}
