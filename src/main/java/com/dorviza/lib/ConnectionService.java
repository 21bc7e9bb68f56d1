package com.dorviza.lib;

public enum ConnectionService {
    termsURL("/Home/TermsOfUse"),
	login("/api/User/Login"),
	forgotPwd("/api/User/ForgotPwd"),
	resetPwd("/api/User/ResetPwd"),
	getHospital("/api/Param/GetHospital"),
	getParameter("/api/Param/GetParameter"),
	getVapTypePrm("/api/Param/GetParameter?ParaType=VapType"),
	getReturnReasonTypePrm("/api/Param/GetParameter?ParaType=ReturnReason"),
	getApplyList("/api/Apply/GetApplyList"),
	setVapApply("/api/Apply/SetVapApply"),
	setReturnApply("/api/Apply/SetReturnApply"),
	setReturnApplyPass("/api/Apply/SetReturnApplyPass")
    ;
	
	private String mName; 
	/**
	 * getURL joins this base and the constant's path by plain concatenation, and two entries
	 * already carry a fixed query string. The JVM system property vms.url, when set, takes the
	 * place of this base.
	 */
	private final static String mURL = "https://api.example/VMSApi/";
	
	private ConnectionService(String name) {
		mName = name;
	}
	
	public String getURL() {
		return System.getProperty("vms.url", mURL) + mName;
	}
	
}
