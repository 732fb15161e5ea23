package com.valdarex.tempo.base.authority;

/**
 * Reader of the licence's encrypted node lists (META-INF/resources/base/TEMPO_*.txt), which come with
 * a licence key. This build ships no key and decodes no licence data: a non-empty list is refused, so
 * the licence check fails as it does without a key. Empty lists are never passed here.
 */
public class AuthorityDes {

	private static final AuthorityDes INSTANCE = new AuthorityDes();

	public static AuthorityDes getInstance() {
		return INSTANCE;
	}

	public String strDec(String data, String firstKey, String secondKey, String thirdKey) {
		throw new IllegalStateException(AuthorityConstants.ERROR_SERIALNUMBER);
	}
}
