// Stand-in: autoridad de sellado de tiempo de pruebas (RFC 3161 sobre HTTP, BouncyCastle) en localhost,
// que sirve también la CRL de la PKI de pruebas (/ca.crl). No es parte del programa.
// Uso: java -cp target/FirmaDigitalServer.jar stubs/TsaStandIn.java <puerto> <tsa.p12> <clave> <ca.crl>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Loads the first alias of a PKCS#12 store and builds a BouncyCastle time-stamp generator that
 * signs with SHA256withRSA. It then serves time-stamp replies on / and the CRL file on /ca.crl
 * over localhost HTTP, rereading the CRL file on each request. Serial numbers start from the
 * start-up clock in milliseconds and rise by one per reply.
 */
public class TsaStandIn {

	public static void main(String[] args) throws Exception {
		char[] LvarClave = args[2].toCharArray();
		KeyStore LvarP12 = KeyStore.getInstance("PKCS12");
		LvarP12.load(new FileInputStream(args[1]), LvarClave);
		String LvarAlias = LvarP12.aliases().nextElement();
		X509Certificate LvarCert = (X509Certificate) LvarP12.getCertificate(LvarAlias);
		TimeStampTokenGenerator LvarGen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) LvarP12.getKey(LvarAlias, LvarClave), LvarCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		LvarGen.addCertificates(new JcaCertStore(Arrays.asList(LvarP12.getCertificateChain(LvarAlias))));
		TimeStampResponseGenerator LvarResp = new TimeStampResponseGenerator(LvarGen, TSPAlgorithms.ALLOWED);
		AtomicLong LvarSerial = new AtomicLong(System.currentTimeMillis());

		HttpServer LvarSrv = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		LvarSrv.createContext("/ca.crl", ex -> send(ex, "application/pkix-crl", Files.readAllBytes(Paths.get(args[3]))));
		LvarSrv.createContext("/", ex -> {
			try {
				TimeStampRequest LvarReq = new TimeStampRequest(ex.getRequestBody().readAllBytes());
				send(ex, "application/timestamp-reply",
						LvarResp.generate(LvarReq, BigInteger.valueOf(LvarSerial.incrementAndGet()), new Date()).getEncoded());
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(400, -1);
				ex.close();
			}
		});
		LvarSrv.start();
		System.out.println("TSA de pruebas en http://localhost:" + args[0] + "/");
	}

	private static void send(HttpExchange pEx, String pTipo, byte[] pDatos) throws java.io.IOException {
		pEx.getResponseHeaders().set("Content-Type", pTipo);
		pEx.sendResponseHeaders(200, pDatos.length);
		pEx.getResponseBody().write(pDatos);
		pEx.close();
	}
}
