/*
 * Handles a POST form request that reads messages from a Kafka topic and returns them as the
 * response body. The parameters go to ReadKafkaServiceManager.start under a new id, and when
 * encryption is flagged each returned line is decrypted with DES or with an RSA private key built
 * from the supplied password content.
 */
package com.valdarex.tempo.mine.cloud.io.readkafka.controller;

import com.valdarex.tempo.mine.cloud.io.readkafka.server.ReadKafkaServiceManager;
import com.valdarex.tempo.mine.operator.utils.DESUtils;
import com.valdarex.tempo.mine.operator.utils.RSAUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("readkafa")
public class ReadKafkaController {
	@RequestMapping(value = "/kafkatest", method = RequestMethod.POST)
	public @ResponseBody List<String> kafkaTest(@RequestParam Map<String, Object> params)
			throws IOException, InterruptedException, NoSuchAlgorithmException, InvalidKeySpecException {

		// Every parameter read here must be present: a missing key makes get return null and
		// toString throw, so the request fails before any process starts.
		String brokers = params.get("brokers").toString();
		String topic = params.get("topic").toString();
		String bias = params.get("bias").toString();
		String tiemOut = params.get("tiemOut").toString();
		// Only the exact string "true" enables decryption; "TRUE" or "1" leave the lines as read.
		boolean bEncrypt = params.get("bEncrypt").toString().equals("true");
		String passwordContent = params.get("passwordContent").toString();
		String encrypt = params.get("encrypt").toString();
		String isBreak = params.get("isBreak").toString();

		String id = IDGenerator.getUUID();
		List<String> msgArr = ReadKafkaServiceManager.start(id, brokers, topic, bias, tiemOut, isBreak);

		List<String> decryptMsgArr = new ArrayList<String>();
		if (bEncrypt) {
			for (String msg : msgArr) {
				String dmsg = decryptMsg(msg, encrypt, passwordContent);
				decryptMsgArr.add(dmsg);
			}
		} else {
			decryptMsgArr = msgArr;
		}

		return decryptMsgArr;
	}

	private String decryptMsg(String msg, String encrytType, String passWord)
			throws NoSuchAlgorithmException, InvalidKeySpecException {

		// Any type other than exactly "DES", such as "des" or "RSA", takes the RSA branch, where
		// the password content is parsed as a private key.
		if (encrytType.equals("DES")) {
			return DESUtils.decrypt(msg, passWord);
		} else {
			RSAPrivateKey rsk = RSAUtils.getPrivateKey(passWord);
			String dmsg = RSAUtils.privateDecrypt(msg, rsk);
			return dmsg;
		}
	}
}
