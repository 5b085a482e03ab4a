/*
 * Holds one flight's stored description: its id and name, start and end times as Joda DateTime
 * values, and the pod, pilot, glider and competition text saved when it started. FlightManager
 * builds it from a flight row. The three-argument constructor leaves the end time and every text
 * field null, and FlightManager uses it for a flight that has no end yet. setEndTime is the only
 * method that changes a value after construction.
 */
package com.torvovio.vario.flights;

import org.joda.time.DateTime;

public class FlightDetails {
	
	private Long id = null;
	private String name = null;
	/**
	 * Built by FlightManager from the recorded_at value of the flight's first measurement, and set
	 * to time zero when that measurement cannot be found.
	 */
	private DateTime startTime = null;
	/**
	 * Null while the flight has no end measurement, otherwise taken from the end measurement's
	 * recorded_at.
	 */
	private DateTime endTime = null;
	private String podFirmwareVersion = null;
	private String podHardwareVersion = null;
	private String podSerialNumber = null;
	private String pilotInCharge = null;
	private String crewTwo = null;
	private String gliderType = null;
	private String gliderId = null;
	private String competitionId = null;
	private String competitionClass = null;
		
	public FlightDetails (
			Long id, 
			String name, 
			DateTime startTime, 
			DateTime endTime,
			String podFirmwareVersion,
			String podHardwareVersion,
			String podSerialNumber,
			String pilotInCharge,
			String crewTwo,
			String gliderType,
			String gliderId,
			String competitionId,
			String competitionClass) {
		
		this.id = id;
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.podFirmwareVersion = podFirmwareVersion;
		this.podHardwareVersion = podHardwareVersion;
		this.podSerialNumber = podSerialNumber;
		this.pilotInCharge = pilotInCharge;
		this.crewTwo = crewTwo;
		this.gliderType = gliderType;
		this.gliderId = gliderId;
		this.competitionId = competitionId;
		this.competitionClass = competitionClass;
		
	}
	
	public FlightDetails (Long id, String name, DateTime startTime) {
		
		this (id, name, startTime, null, null, null, null, null, null, null, null, null, null);
		
	}

	public Long getId() {
	
		return id;
	
	}

	public DateTime getEndTime() {
	
		return endTime;
	
	}

	public void setEndTime(DateTime endTime) {
	
		this.endTime = endTime;
	
	}
	
	

	public String getName() {
	
		return name;
	
	}
	
	public DateTime getStartTime() {
	
		return startTime;
	
	}

	public String getPodFirmwareVersion() {
	
		return podFirmwareVersion;
	
	}

	public String getPodHardwareVersion() {
	
		return podHardwareVersion;
	
	}

	public String getPodSerialNumber() {
	
		return podSerialNumber;
	
	}

	public String getPilotInCharge() {
	
		return pilotInCharge;
	
	}

	public String getCrewTwo() {
	
		return crewTwo;
	
	}

	public String getGliderType() {
	
		return gliderType;
	
	}

	public String getGliderId() {
	
		return gliderId;
	
	}

	public String getCompetitionId() {
	
		return competitionId;
	
	}

	public String getCompetitionClass() {
	
		return competitionClass;
	
	}

}
