/*
 * Init callback that decrypts the serial key into memory and then validates it; any failure
 * propagates and aborts initialization.
 */
package com.valdarex.tempo.base.authority;

import javax.annotation.PostConstruct;

public class AuthorityBean {
	
	@PostConstruct
	public void doInit() {
		// 加载私钥，解析序列号
		AuthorityLoader.parsePrivateKey();
		// 根据序列号校验授权信息，一旦校验失败，将抛出异常
		AuthorityIdentifier.identifier();
	}
}
