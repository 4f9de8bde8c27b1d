/*
 * Observer that prints the toString of each notification's data argument to standard output.
 */
package com.fentanix.deployment.rcp.mvc;

import java.util.Observable;
import java.util.Observer;

public class MyObserver implements Observer {

	public MyObserver() {
		super();
	}

	public void update(Observable observable, Object data) {
		System.out.println(data.toString());		
	}

}
