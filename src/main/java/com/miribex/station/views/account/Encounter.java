package com.miribex.station.views.account;

import com.miribex.station.bean.EncounterDetails;

import java.util.List;

/**
 * 相遇的人
 *
 */
public class Encounter {

	/** 剩余天数 */
	private int leftDays;
	
	/** 相遇的人的日期 */
	private String meet_timer;
	
	/**
	 * Exposed through getEncounterList and setEncounterList; the list is stored and returned as
	 * passed, not copied, so changes by either side are shared.
	 */
	private List<EncounterDetails> list;

	/**
	 * @return the meet_timer
	 */
	public String getMeet_timer() {
		return meet_timer;
	}

	/**
	 * @param meet_timer the meet_timer to set
	 */
	public void setMeet_timer(String meet_timer) {
		this.meet_timer = meet_timer;
	}

	/**
	 * @return the leftDays
	 */
	public int getLeftDays() {
		return leftDays;
	}

	/**
	 * @param leftDays the leftDays to set
	 */
	public void setLeftDays(int leftDays) {
		this.leftDays = leftDays;
	}

	/**
	 * @return the list
	 */
	public List<EncounterDetails> getEncounterList() {
		return list;
	}

	/**
	 * @param list the list to set
	 */
	public void setEncounterList(List<EncounterDetails> list) {
		this.list = list;
	}
}
