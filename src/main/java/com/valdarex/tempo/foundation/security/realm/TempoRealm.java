package com.valdarex.tempo.foundation.security.realm;

import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.utils.TempoCipher;

import java.util.List;
import java.util.Objects;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.springframework.beans.factory.ObjectProvider;

/**
 * The login accounts of PF_USER_INFO. The password given is coded with TempoCipher.userPwdEncode
 * (the coding the accounts are stored with) and compared. A locked account (PASS_LOCKED set) and a
 * disabled one (STATUS not 1) are refused; a wrong password counts a failure, and the third one in
 * a row locks the account (IPFUserInfoService.updateErrTimesPassLocked); a login resets the count.
 * The principal is the login name.
 */
public class TempoRealm extends AuthenticatingRealm {

	/** resolved on use: the realm is made before the services' transaction proxies */
	private final ObjectProvider<IPFUserInfoService> userInfoService;

	public TempoRealm(ObjectProvider<IPFUserInfoService> userInfoService) {
		this.userInfoService = userInfoService;
		setCredentialsMatcher((token, info) -> Objects.equals(
				TempoCipher.userPwdEncode(new String(((UsernamePasswordToken) token).getPassword())), info.getCredentials()));
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		return token instanceof UsernamePasswordToken;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		String userName = ((UsernamePasswordToken) token).getUsername();
		List<UserInfo> users = userName == null ? null : userInfoService.getObject().getUserByLoginId(userName);
		if (users == null || users.isEmpty()) {
			throw new UnknownAccountException(userName);
		}
		UserInfo user = users.get(0);
		if (user.getPassLocked() != null) {
			throw new LockedAccountException(userName);
		}
		if (user.getStatus() == null || user.getStatus().intValue() != 1) {
			throw new DisabledAccountException(userName);
		}
		return new SimpleAuthenticationInfo(userName, user.getPassword(), getName());
	}

	@Override
	protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) throws AuthenticationException {
		String userName = (String) info.getPrincipals().getPrimaryPrincipal();
		try {
			super.assertCredentialsMatch(token, info);
		} catch (IncorrectCredentialsException e) {
			userInfoService.getObject().updateErrTimesPassLocked(userName);
			throw e;
		}
		userInfoService.getObject().unlockUserByUserName(userName);
	}
}
