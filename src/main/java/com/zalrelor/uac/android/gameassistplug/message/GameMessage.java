/*
 * Serializable data holder for one assistant message: display text, date strings, click URL and
 * jump target, plus integer delivery-state flags. AssistMsgHelper.bundleToMsg fills one through
 * the setters and sets receipt, review and exposure to 0 for new messages. The constants give the
 * msgtype and contentType codes.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import java.io.Serializable;

public class GameMessage implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final String TAG = "GameAssistConfig";
	
	/**
	 * msgtype codes: the helper counts TYPE_DIALOG messages to decide on the message dialog, and
	 * TYPE_NO_DIALOG messages only to notify refresh listeners.
	 */
	public static final int TYPE_DIALOG = 0;
	
	public static final int TYPE_NO_DIALOG = 1;
	
	/**
	 * contentType codes carried by the msgcate key; CONTENT_TYPE_INTEGRATION is also the default.
	 */
	public static final int CONTENT_TYPE_INTEGRATION = 0;
    
    public static final int CONTENT_TYPE_REWARD = 1;
    
    public static final int CONTENT_TYPE_GIFT = 2;
	
	/**
	 * Defaults to 0, which equals TYPE_DIALOG.
	 */
	private int msgtype = 0;
	
	private String uId;
	
    private int skip;
    
    private String title;
    
    private String content;
    
    private String stdate;
    
    private String endate;
    
    private String clickurl;
    
    private String msgid;
    
    private int contentType = CONTENT_TYPE_INTEGRATION;
    
    /**
     * Delivery-state flags that start at 0 until reported.
     */
    private int receipt = 0;
    
    private int Review = 0;
    
    private int Exposure = 0;
    
    private String redeemCode;//兑换码
    
    private int button = 0;
    
    private String jumpId = null;
    
    /**
     * Defaults to 1 and stays 1 when a Bundle has no jumptype key.
     */
    private int jumpType = 1;

	/**
	 * Sets twelve fields; contentType, receipt, Review, Exposure and redeemCode keep their field
	 * defaults.
	 */
	public GameMessage(int msgtype, int skip, String title, String content,
			String stdate, String endate, String clickurl, String msgid,
			String uId, int button, String jumpId, int jumpType) {
		super();
		this.msgtype = msgtype;
		this.skip = skip;
		this.title = title;
		this.content = content;
		this.stdate = stdate;
		this.endate = endate;
		this.clickurl = clickurl;
		this.msgid = msgid;
		this.uId = uId;
		this.button = button;
		this.jumpId = jumpId;
		this.jumpType = jumpType;
	}
	
	

	public int getButton() {
		return button;
	}



	public void setButton(int button) {
		this.button = button;
	}



	public String getJumpId() {
		return jumpId;
	}



	public void setJumpId(String jumpId) {
		this.jumpId = jumpId;
	}



	public int getJumpType() {
		return jumpType;
	}



	public void setJumpType(int jumpType) {
		this.jumpType = jumpType;
	}



	public GameMessage(){
		
	}
	
	public String getuId() {
		return uId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStdate() {
		return stdate;
	}

	public void setStdate(String stdate) {
		this.stdate = stdate;
	}

	public String getEndate() {
		return endate;
	}

	public void setEndate(String endate) {
		this.endate = endate;
	}

	public String getClickurl() {
		return clickurl;
	}

	public void setClickurl(String clickurl) {
		this.clickurl = clickurl;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
	
	public String getTAG() {
		return TAG;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getReceipt() {
		return receipt;
	}

	public void setReceipt(int receipt) {
		this.receipt = receipt;
	}

	public int getReview() {
		return Review;
	}

	public void setReview(int review) {
		Review = review;
	}

	public int getExposure() {
		return Exposure;
	}

	public void setExposure(int exposure) {
		Exposure = exposure;
	}

	public String getRedeemCode() {
		return redeemCode;
	}

	public void setRedeemCode(String redeemCode) {
		this.redeemCode = redeemCode;
	}


    
}
