/*
 * Mutable record of another user met in a group: identity, profile fields, a meeting count and
 * percentage, an avatar name, a focus flag, a star flag and a meeting time string. Equality and
 * hashing use only the user id together with the group id. Two records for the same user in the
 * same group therefore count as duplicates in sets and in list lookups, even when their other
 * fields differ.
 */
package com.miribex.station.bean;

public class EncounterDetails {

	private int id;//用户id
	private int meet_group_id;
	private String screen_name;
	private String sex;
	private int age;
	private String meet_group_name;
	private int meet_count;
	private int meet_status_percent;
	private String avatarName;
	private boolean isFocus;
	private String meetTimeStr;
	
	
	private boolean isStar;
	
	
	public int getMeet_count() {
		return meet_count;
	}
	public void setMeet_count(int meet_count) {
		this.meet_count = meet_count;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public int getMeet_status_percent() {
		return meet_status_percent;
	}
	public void setMeet_status_percent(int meet_status_percent) {
		this.meet_status_percent = meet_status_percent;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getMeet_group_id() {
		return meet_group_id;
	}
	public void setMeet_group_id(int meet_group_id) {
		this.meet_group_id = meet_group_id;
	}
	public String getScreen_name() {
		return screen_name;
	}
	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getMeet_group_name() {
		return meet_group_name;
	}
	public void setMeet_group_name(String meet_group_name) {
		this.meet_group_name = meet_group_name;
	}
	/**
	 * The avatar accessors use the name avatar rather than the field name avatarName, so
	 * bean-style tools see a property called avatar.
	 */
	public String getAvatar() {
		return avatarName;
	}
	public boolean isFocus() {
		return isFocus;
	}
	public void setFocus(boolean isFocus) {
		this.isFocus = isFocus;
	}
	public void setAvatar(String avatarName) {
		this.avatarName = avatarName;
	}
	public String getMeetTimeStr() {
		return meetTimeStr;
	}
	public void setMeetTimeStr(String meetTimeStr) {
		this.meetTimeStr = meetTimeStr;
	}
	public boolean isStar() {
		return isStar;
	}
	public void setStar(boolean isStar) {
		this.isStar = isStar;
	}
	/**
	 * Two records match when both id and meet_group_id agree; for example (7, 3) equals (7, 3) but
	 * not (7, 4). Any other type falls through to Object.equals, which returns false because the
	 * objects differ.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof EncounterDetails){
			EncounterDetails other = (EncounterDetails)o;
			return this.id == other.id && this.meet_group_id == other.meet_group_id;
		}
		return super.equals(o);
	}
	/**
	 * Example: id 7 and group 3 give 31*7+3 = 220. Unequal pairs can still collide, such as (0,
	 * 31) and (1, 0), which both give 31.
	 */
	@Override
	public int hashCode() {
		// Built from the same two ids as equals.
		return 31 * id + meet_group_id;
	}
	
}
