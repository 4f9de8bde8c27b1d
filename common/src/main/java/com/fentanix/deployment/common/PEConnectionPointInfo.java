package com.fentanix.deployment.common;

/**
 * Fields are set only by the constructor and have no setters, so an instance never changes after
 * creation.
 */
public class PEConnectionPointInfo {
	// Name of the connection point object in PE's domain.
	private String name;

	// Name of the PE Server (the computer that hosts PE).
	private String PEServerName;

	// The unique integer identifying the isolated region.
	private int PEIsolatedRegion;

	// Accessor methods

	public String getName() {
		return name;
	}

	public String getPEServerName() {
		return PEServerName;
	}

	public int getPEIsolatedRegion() {
		return PEIsolatedRegion;
	}

	// Constructor
	public PEConnectionPointInfo(String name, String peServerName,
			int peIsolatedRegion) {
		this.name = name;
		PEServerName = peServerName;
		PEIsolatedRegion = peIsolatedRegion;
	}
}
