package com.valdarex.tempo.pa.mail.mail.util;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.IDGenerator;

/**
 * 截图页面的登录令牌：随机令牌存入系统缓存（键为 TOKEN_PREFIX + 令牌，值为用户ID），到期失效
 */
public class TokenUtil {

	/**
	 * 系统缓存中令牌键的前缀
	 */
	public static final String TOKEN_PREFIX = "send_mail_login_token_";

	/**
	 * 为用户生成一个在seconds秒内有效的令牌
	 * @param userId 用户ID
	 * @param seconds 有效时长（秒）
	 * @return 令牌
	 */
	public static String generateTokenTimeout(String userId, int seconds) {
		String token = IDGenerator.getUUID();
		SysCacheServiceFacade.putExpire(TOKEN_PREFIX + token, userId, seconds);
		return token;
	}
}
