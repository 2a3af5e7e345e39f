/*
 * A plain record filled through setters with the visitor's profile fields and the visit time, kept
 * as a number and as display text. Nothing is derived: age and birthday are stored independently,
 * and the numeric visit time has a setter only, so nothing here reads it back.
 */
package com.miribex.station.bean.message;

/**
 * One visitor of the user's profile (VisitorsUserHttpUtils.parseVisitorsUserList). The small
 * avatar's accessors are spelled avatar_samll, as their callers spell them.
 */
public class VisitorsUserVO {
	
	private int id;
	private String screen_name;
	private String sex;
	/**
	 * The boolean isStar follows bean naming, so its accessors are isStar() and setStar().
	 */
	private boolean isStar;
	/**
	 * The two avatar URLs are held separately; neither falls back to the other when null.
	 */
	private String avatar_samll;
	private String avatar_huge;
	private int age;
	private String birthday;
	private String signature;
	/**
	 * False until setReg_completed is called, so a record never filled reads as not completed.
	 */
	private boolean reg_completed;
	private long visit_time;
	private String visit_time_str;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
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
	
	public boolean isStar() {
		return isStar;
	}
	
	public void setStar(boolean isStar) {
		this.isStar = isStar;
	}
	
	public String getAvatar_samll() {
		return avatar_samll;
	}
	
	public void setAvatar_samll(String avatar_samll) {
		this.avatar_samll = avatar_samll;
	}
	
	public String getAvatar_huge() {
		return avatar_huge;
	}
	
	public void setAvatar_huge(String avatar_huge) {
		this.avatar_huge = avatar_huge;
	}
	
	public int getAge() {
		return age;
	}
	
	public void setAge(int age) {
		this.age = age;
	}
	
	public String getBirthday() {
		return birthday;
	}
	
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	public boolean isReg_completed() {
		return reg_completed;
	}
	
	public void setReg_completed(boolean reg_completed) {
		this.reg_completed = reg_completed;
	}
	
	public void setVisit_time(long visit_time) {
		this.visit_time = visit_time;
	}
	
	public String getVisit_time_str() {
		return visit_time_str;
	}
	
	public void setVisit_time_str(String visit_time_str) {
		this.visit_time_str = visit_time_str;
	}
	
}
