// Stand-in (no es parte del programa): la página web y su servicio web, para probar los trabajos web del servicio local.
// - "serve": el servicio web en http://localhost:8319/ws (METHOD=initTokenJWS|sendData|sendError|sendMsg). Revisa con sus
//   propias llaves lo que recibe (llave privada RSA stubs/ws-private.key, secretos JWT de Criptografia.properties), guarda
//   en ~/FirmaDigital/pki/web/recibidos/<token>.log lo que recibió y los documentos firmados; sirve archivos para los
//   enlaces (/archivo/ pide el encabezado cdn-token, /lote/ no) y recibe las subidas de urlUploadPDF.
// - "<op> [tipo] [archivos]": la parte del navegador; arma la solicitud que la página envía al servicio local (TLS, 50007)
//   y muestra el token y la respuesta. Opciones: -DGET (forma GET), -Dsecreto=x (JWT con otro secreto), -Dexpirado,
//   -Diss=x, -DidProcess=n, -Dlink (verifyDocsSign por enlace), -Dimprimir (muestra la solicitud sin enviarla).
// Uso: java -cp target/FirmaDigitalServer.jar stubs/PaginaWeb.java serve | sign XML doc.xml | DocsSign PvarARRUrls a.pdf b.pdf | ...
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.fd.firmaDigital.Criptografia;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

public class PaginaWeb {
	static final String WS = "http://localhost:8319";
	static final String CDN_TOKEN = "cdn-token-pruebas";
	static final String TOKEN_UPLOAD = "upload-pruebas";
	static final Path WEB = Paths.get(System.getProperty("user.home"), "FirmaDigital", "pki", "web");
	static final Map<String, String> GvarSKey = new HashMap<>();

	public static void main(String[] args) throws Exception {
		if (args[0].equals("serve"))
			serve();
		else
			pagina(args);
	}

	// ---------------------------------------------------------------------------------------------- llaves
	static String secreto(String pNombre) throws Exception {
		Properties LvarP = new Properties();
		try (InputStream LvarIS = Criptografia.class.getResourceAsStream("Criptografia.properties")) {
			LvarP.load(LvarIS);
		}
		return LvarP.getProperty(pNombre);
	}

	static byte[] rsa(boolean pCifrar, byte[] pDatos) throws Exception {
		java.util.List<String> LvarLineas = Files.readAllLines(Paths.get(System.getProperty("user.dir"), "stubs", "ws-private.key"));
		byte[] LvarKey = Criptografia.base64ToByteArray(LvarLineas.get(1));
		AsymmetricBlockCipher LvarRSA = new PKCS1Encoding(new RSAEngine());
		LvarRSA.init(pCifrar, PrivateKeyFactory.createKey(LvarKey));
		return LvarRSA.processBlock(pDatos, 0, pDatos.length);
	}

	static Algorithm jwtDatos() throws Exception {
		return Algorithm.HMAC256(System.getProperty("secreto", secreto("jwt.secret.data")));
	}

	// ---------------------------------------------------------------------------------------------- servicio web
	static void serve() throws Exception {
		Files.createDirectories(WEB.resolve("recibidos"));
		HttpServer LvarSrv = HttpServer.create(new InetSocketAddress("localhost", 8319), 0);
		LvarSrv.createContext("/archivo/", ex -> archivo(ex, CDN_TOKEN.equals(ex.getRequestHeaders().getFirst("cdn-token"))));
		LvarSrv.createContext("/lote/", ex -> archivo(ex, true));
		LvarSrv.createContext("/ws", ex -> {
			String LvarResp;
			String LvarQuery = ex.getRequestMethod().equals("POST")
					? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
			Map<String, String> LvarP = new HashMap<>();
			for (String LvarPar : LvarQuery.split("&"))
				LvarP.put(LvarPar.split("=", 2)[0], URLDecoder.decode(LvarPar.split("=", 2)[1], "UTF-8"));
			try {
				LvarResp = "OK" + ws(LvarP);
			} catch (Exception e) {
				e.printStackTrace();
				LvarResp = "ERROR: " + e.getMessage();
			}
			log(LvarP.get("token"), LvarP.get("METHOD") + " " + LvarResp);
			responder(ex, 200, LvarResp.getBytes(StandardCharsets.UTF_8));
		});
		LvarSrv.start();
		System.out.println("Servicio web de pruebas en " + WS + "/ws");
	}

	static void archivo(HttpExchange pEx, boolean pPermitido) throws java.io.IOException {
		Path LvarF = WEB.resolve(Paths.get(pEx.getRequestURI().getPath()).getFileName().toString());
		if (!pPermitido || !Files.exists(LvarF))
			responder(pEx, pPermitido ? 404 : 403, new byte[0]);
		else
			responder(pEx, 200, Files.readAllBytes(LvarF));
	}

	static void responder(HttpExchange pEx, int pCod, byte[] pDatos) throws java.io.IOException {
		pEx.sendResponseHeaders(pCod, pDatos.length == 0 ? -1 : pDatos.length);
		pEx.getResponseBody().write(pDatos);
		pEx.close();
	}

	static void log(String pToken, String pLinea) throws java.io.IOException {
		Files.write(WEB.resolve("recibidos/" + pToken + ".log"), (pLinea + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Revisa lo recibido; devuelve lo que se agrega al OK */
	static String ws(Map<String, String> pP) throws Exception {
		String LvarToken = pP.get("token");
		switch (pP.get("METHOD")) {
		case "initTokenJWS":
			if (pP.get("data").contains(".")) {
				JWT.require(jwtDatos()).build().verify(pP.get("data"));
			} else {
				String[] LvarD = new String(rsa(false, Criptografia.hexStringToByteArray(pP.get("data"))), StandardCharsets.UTF_8).split(",");
				if (!LvarD[0].equals(LvarToken))
					throw new Exception("Token no corresponde");
				GvarSKey.put(LvarToken, LvarD[2]);
			}
			return "";
		case "sendError":
		case "sendMsg":
			return " " + pP.get("MSG");
		case "sendData":
			break;
		default:
			throw new Exception("METHOD desconocido");
		}
		if (pP.containsKey("data")) { // argumentos web: token,certificado,firma cifrados con la llave AES de initTokenJWS
			String[] LvarD = Criptografia.AES_decrypt(pP.get("data"), GvarSKey.get(LvarToken)).split(",");
			String LvarDocs = pP.get("signedMSG");
			return verificar(LvarToken, LvarD[1], LvarD[2], LvarDocs == null ? LvarToken + "," + LvarD[1] : LvarToken + "," + LvarD[1] + "," + LvarDocs, LvarDocs);
		}
		String LvarD = JWT.require(jwtDatos()).build().verify(pP.get("signedMSG")).getClaim("data").asString();
		if (pP.containsKey("idFile")) { // subida de un PDF firmado de un lote
			if (!TOKEN_UPLOAD.equals(pP.get("tokenUpload")))
				throw new Exception("tokenUpload incorrecto");
			guardar(LvarToken + "_" + pP.get("idFile"), LvarD);
			return " subido " + pP.get("idFile");
		}
		if (pP.containsKey("userSigned"))
			log(LvarToken, "userSigned " + JWT.require(jwtDatos()).build().verify(pP.get("userSigned")).getClaim("data").asString());
		int LvarF = LvarD.lastIndexOf(','), LvarC = LvarD.lastIndexOf(',', LvarF - 1);
		String LvarDoc = LvarD.substring(0, LvarC), LvarCert = LvarD.substring(LvarC + 1, LvarF), LvarFirma = LvarD.substring(LvarF + 1);
		if (LvarCert.equals("UOPEJRN135143436130151")) { // proceso dummy: sin tarjeta
			if (!LvarDoc.equals(LvarToken))
				guardar(LvarToken + "_dummy", LvarDoc);
			return " dummy";
		}
		if (LvarDoc.equals(LvarToken)) // autenticación
			return verificar(LvarToken, LvarCert, LvarFirma, LvarToken + "," + LvarCert, null);
		if (LvarDoc.startsWith("<"))
			LvarDoc = Criptografia.zipCompress(LvarDoc);
		return verificar(LvarToken, LvarCert, LvarFirma, LvarToken + "," + LvarCert + "," + LvarDoc, LvarDoc);
	}

	/** Verifica la firma de la tarjeta sobre los datos y guarda los documentos firmados */
	static String verificar(String pToken, String pCertHex, String pFirmaHex, String pFirmado, String pDocs) throws Exception {
		X509Certificate LvarCert = Criptografia.byteArrayToX509(Criptografia.hexStringToByteArray(pCertHex));
		Signature LvarSig = Signature.getInstance(LvarCert.getSigAlgName());
		LvarSig.initVerify(LvarCert);
		LvarSig.update(pFirmado.getBytes());
		if (!LvarSig.verify(Criptografia.hexStringToByteArray(pFirmaHex)))
			throw new Exception("Firma incorrecta");
		if (pDocs != null) {
			String[] LvarDocs = pDocs.replaceFirst("^ARRAY:", "").split("\u001E");
			for (int i = 0; i < LvarDocs.length; i++)
				guardar(pToken + "_" + i, LvarDocs[i]);
		}
		return " " + LvarCert.getSubjectX500Principal().getName();
	}

	static void guardar(String pNombre, String pZip) throws Exception {
		byte[] LvarDoc = Criptografia.zipDecompressToByteArray(pZip);
		Files.write(WEB.resolve("recibidos/" + pNombre + (LvarDoc[0] == '%' ? ".pdf" : ".xml")), LvarDoc);
	}

	// ---------------------------------------------------------------------------------------------- página web
	static void pagina(String[] args) throws Exception {
		String LvarOP = args[0], LvarTipo = args.length > 1 ? args[1] : "";
		long LvarToken = System.currentTimeMillis();
		String[] LvarDocs = new String[Math.max(args.length - 2, 0)];
		for (int i = 0; i < LvarDocs.length; i++)
			LvarDocs[i] = Criptografia.zipCompress(Files.readAllBytes(Paths.get(args[i + 2])));
		String LvarData;
		if (LvarOP.equals("sign") || LvarOP.equals("MSG") || LvarOP.equals("login")) { // los ocho argumentos web
			String LvarDoc = LvarDocs.length == 1 ? LvarDocs[0] : LvarDocs.length > 1 ? "ARRAY:" + String.join("\u001E", LvarDocs) : "";
			String LvarDigest = Criptografia.byteArrayToBase64(MessageDigest.getInstance("SHA1").digest((LvarToken + "," + LvarDoc).getBytes()));
			String LvarTkn = System.getProperty("expirado") != null ? "A1A2A3"
					: Criptografia.byteArrayToHexString(rsa(true, (LvarToken + ",sesion,LlaveDeFirma," + LvarDigest).getBytes()));
			LvarData = String.join("\u001F", "" + LvarToken, LvarTkn, LvarDoc, "1", "", LvarTipo, "Pagina de pruebas",
					Criptografia.byteArrayToHexString((WS + "/ws").getBytes()));
		} else {
			JWTCreator.Builder LvarJWT = JWT.create().withIssuer(System.getProperty("iss", "externalApplication"))
					.withClaim("token", LvarToken).withClaim("url", WS + "/ws").withClaim("title", "Pagina de pruebas")
					.withClaim("type", LvarTipo).withClaim("tipo", LvarTipo);
			if (System.getProperty("idProcess") != null)
				LvarJWT.withClaim("idProcess", Integer.valueOf(System.getProperty("idProcess")));
			if (LvarOP.equals("verifyDocsSign") && System.getProperty("link") != null) {
				Files.copy(Paths.get(args[2]), WEB.resolve(new File(args[2]).getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				LvarJWT.withClaim("routeLink", WS + "/archivo/" + new File(args[2]).getName()).withClaim("cdnToken", CDN_TOKEN);
			} else if (LvarOP.equals("verifyDocsSign")) {
				LvarJWT.withClaim("file", LvarDocs[0]);
			} else if (LvarTipo.equals("XML")) {
				LvarJWT.withClaim("xml", new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
			} else if (LvarTipo.equals("PDF")) {
				LvarJWT.withClaim("pdf", LvarDocs[0]);
			} else if (LvarTipo.equals("PDFarray") || LvarTipo.equals("XMLarray")) {
				LvarJWT.withClaim("array", String.join("\u001E", LvarDocs));
			} else if (LvarTipo.equals("PvarARRUrls")) {
				String[] LvarLote = new String[2 * LvarDocs.length];
				for (int i = 0; i < LvarDocs.length; i++) {
					Files.copy(Paths.get(args[i + 2]), WEB.resolve(new File(args[i + 2]).getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					LvarLote[2 * i] = "" + (i + 1);
					LvarLote[2 * i + 1] = WS + "/lote/" + new File(args[i + 2]).getName();
				}
				LvarJWT.withArrayClaim("arrayLote", LvarLote).withClaim("tokenUpload", TOKEN_UPLOAD).withClaim("urlUploadPDF", WS + "/ws");
			}
			LvarData = LvarJWT.sign(jwtDatos());
		}
		System.out.println(LvarToken);
		System.out.println(System.getProperty("imprimir") != null ? LvarData : enviar(LvarOP, LvarData));
	}

	/** Envía la solicitud al servicio local por TLS, como línea de operación y de datos o en la forma GET (-DGET) */
	static String enviar(String pOP, String pData) throws Exception {
		KeyStore LvarKS = KeyStore.getInstance("JKS");
		try (FileInputStream LvarIS = new FileInputStream(System.getProperty("user.home") + "/FirmaDigital/lib/FirmaDigitalServer.lib")) {
			LvarKS.load(LvarIS, "keystore-password".toCharArray());
		}
		TrustManagerFactory LvarTMF = TrustManagerFactory.getInstance("PKIX");
		LvarTMF.init(LvarKS);
		SSLContext LvarCtx = SSLContext.getInstance("TLS");
		LvarCtx.init(null, LvarTMF.getTrustManagers(), null);
		String LvarData = URLEncoder.encode(pData, "UTF-8");
		String LvarReq = System.getProperty("GET") != null
				? "GET /FirmaDigitalServer?OP=" + pOP + "&data=" + LvarData + " HTTP/1.1\nHost: localhost\n\n" : pOP + "\n" + LvarData + "\n";
		try (Socket LvarS = LvarCtx.getSocketFactory().createSocket("localhost", 50007)) {
			LvarS.getOutputStream().write(LvarReq.getBytes(StandardCharsets.UTF_8));
			return new String(LvarS.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}
}
