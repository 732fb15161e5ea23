package com.valdarex.tempo.smcipher;

import com.valdarex.tempo.base.config.LoadProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

/**
 * Chinese national ciphers (BouncyCastle): SM3 digest, SM4 (ECB, PKCS7 padding) and SM2 public-key
 * encryption, all as hex text. The keys come from the platform settings: tempo_sm4_key (32 hex
 * digits), tempo_sm2_public_key (uncompressed point, hex) and tempo_sm2_private_key (hex).
 */
public class SMCrytpo {

	public static String encode(String text, String alg) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		if ("SM3".equals(alg)) {
			SM3Digest digest = new SM3Digest();
			digest.update(data, 0, data.length);
			byte[] out = new byte[digest.getDigestSize()];
			digest.doFinal(out, 0);
			return Hex.toHexString(out);
		} else if ("SM4".equals(alg)) {
			return Hex.toHexString(sm4(true, data));
		} else if ("SM2".equals(alg)) {
			SM2Engine engine = new SM2Engine();
			engine.init(true, new ParametersWithRandom(
					new ECPublicKeyParameters(curve().getCurve().decodePoint(Hex.decode(key("tempo_sm2_public_key"))), curve()),
					new SecureRandom()));
			return Hex.toHexString(engine.processBlock(data, 0, data.length));
		}
		throw new IllegalArgumentException("unsupported algorithm: " + alg);
	}

	public static String decode(String text, String alg) throws Exception {
		byte[] data = Hex.decode(text);
		byte[] plain;
		if ("SM4".equals(alg)) {
			plain = sm4(false, data);
		} else if ("SM2".equals(alg)) {
			SM2Engine engine = new SM2Engine();
			engine.init(false, new ECPrivateKeyParameters(new BigInteger(key("tempo_sm2_private_key"), 16), curve()));
			plain = engine.processBlock(data, 0, data.length);
		} else {
			throw new IllegalArgumentException("cannot decode with " + alg);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static byte[] sm4(boolean encrypt, byte[] data) throws Exception {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
		CipherParameters keyParam = new KeyParameter(Hex.decode(key("tempo_sm4_key")));
		cipher.init(encrypt, keyParam);
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int n = cipher.processBytes(data, 0, data.length, out, 0);
		n += cipher.doFinal(out, n);
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	private static ECDomainParameters curve() {
		X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
		return new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
	}

	private static String key(String name) {
		String key = LoadProperties.getPro(name);
		if (key == null || key.trim().isEmpty()) {
			throw new IllegalStateException(name + " is not set");
		}
		return key.trim();
	}
}
