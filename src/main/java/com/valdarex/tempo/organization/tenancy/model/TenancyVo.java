package com.valdarex.tempo.organization.tenancy.model;

/**
 * 开通租户的请求：租户id（可空）、单位名称，以及租户管理员的登录名、姓名、邮箱和手机
 */
public class TenancyVo {
	private String sysid;
	private String companyName;
	private String loginName;
	private String realName;
	private String email;
	private String mobilePhone;

	public String getSysid() {
		return sysid;
	}

	public void setSysid(String sysid) {
		this.sysid = sysid;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	@Override
	public String toString() {
		return "TenancyVo [sysid=" + sysid + ", companyName=" + companyName + ", loginName=" + loginName
				+ ", realName=" + realName + ", email=" + email + ", mobilePhone=" + mobilePhone + "]";
	}
}
