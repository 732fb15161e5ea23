<#-- AsyncClient.java of a service that runs its flow per call (MineAsyncServeController.clientCode, through CodeMaker):
     the platform's web interface /webapi/minews/{execute|status|kill}/{service id}, with the request string
     base64("client#code#milliseconds"). Model: service, name, token, address, contextPath. -->
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Runs the flow of the service "${(service.name)!}" and asks for the state of the run.
 */
public class AsyncClient {

	private static final String SERVICE = "${address!}${contextPath!}/webapi/minews/%s/${(service.id)!}";
	private static final String CLIENT_CODE = "${(token.clientCode)!}";
	private static final String SK_CODE = "${(token.skCode)!}";

	public static void main(String[] args) throws Exception {
		// {"error":"0","message":"","eid":"..."}
		String answer = call("execute", "");
		System.out.println(answer);
		String eid = answer.replaceAll(".*\"eid\"\\s*:\\s*\"([^\"]*)\".*", "$1");
		// {"error":"0","message":"...","status":"..."}
		System.out.println(call("status", eid));
	}

	private static String call(String method, String eid) throws Exception {
		String requestId = Base64.getEncoder().encodeToString(
				(CLIENT_CODE + "#" + SK_CODE + "#" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) new URL(String.format(SERVICE, method)).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("requestId=" + URLEncoder.encode(requestId, "UTF-8") + "&eid=" + URLEncoder.encode(eid, "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
