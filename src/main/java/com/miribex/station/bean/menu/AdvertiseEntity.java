/*
 * Serves both as the request result and as the single advert: status and errorMessage describe the
 * call, the other fields the banner. There is no clear(), so a reused instance keeps the previous
 * advert's fields until each is set again.
 */
package com.miribex.station.bean.menu;

/**
 * The advertisement of the side menu, from GET /advert/list (MenuFeedHttpUtils.parseAdvertise),
 * with the status and error of that request. Times are epoch seconds; the menu shows the banner
 * only while the current time lies between startTime and endTime. adStatus is the advert's own
 * "status" field, not the request's.
 */
public class AdvertiseEntity {

	/**
	 * Stays -1 until a reply sets it; 0 means the last reply succeeded.
	 */
	private int status = -1;
	private String errorMessage = null;

	private int id;
	private String title;
	/**
	 * Both bounds are in seconds, so they compare with Utils.getTimestamp(), not with
	 * System.currentTimeMillis(); for example startTime 1000 and endTime 2000 contain the current
	 * time 1500.
	 */
	private long startTime;
	private long endTime;
	/**
	 * createTime and adStatus have setters only; nothing in this class reads them back.
	 */
	private long createTime;
	private String url;
	private int adStatus;
	private String imageUrl;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAdStatus(int adStatus) {
		this.adStatus = adStatus;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
