/*
 * Runs a console diagnostic for a local signing service and the remote endpoints it depends on,
 * printing "OK" or an "ERROR:" line for each check. main runs the checks in a fixed order: an
 * optional checksum of the installed server JAR, two TLS pings to the local service, then
 * HTTP/HTTPS pings to remote URLs. Each ping first opens and closes a bare socket, and for https
 * validates the peer certificate's CN and dates, before doHTTP sends the real request and checks
 * the body. Both TLS paths set JVM-wide trust-store system properties before taking the default
 * SSLSocketFactory. Only the Java check and checksum errors end the process; other failures are
 * printed and the run goes on.
 */
package com.fd.firmaDigital;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ServerTest {

	private boolean PvarVer = false;
	/**
	 * Severe errors go to this logger as well as to the console, so each failure is reported
	 * twice.
	 */
	private final static Logger LOGGER = Logger.getLogger(ServerTest.class.getName());

	/**
	 * With fewer than two arguments, defaults are used, and args[1] is "00", which later skips the
	 * checksum step.
	 */
	public static void main(String[] args)
	{
		if (args.length<2) {
				args = new String[2];
				args[0]="https://tramiteya.go.cr/api/v1/signature/sign.cfc";
				args[0]="https://core-ce.tramiteya.go.cr/api/v1/signature/sign.cfc";
				args[1]="00";
		}

		// Only the first "/sign.cfc" is rewritten into a login query with token=0, so the remote
		// check asks for a token that does not exist.
		args[0]=args[0].replaceFirst("/sign.cfc", "/login.cfc?METHOD=initTokenJWS&token=0");
    	System.out.println("\nVerificación del " + AAA_Version.getCopyright()+"\n");
		
        if (AAA_Version.estaJavaNoCertificado()) {
        	System.out.println(AAA_Version.getJavaError());
        	System.exit(-1);
        }
        
        String LvarChkSum = Checksum.getChkSumMinus(args[1]);
        
        // The third argument, when it is "true", makes a checksum mismatch also print the JAR path
        // and the derived ChkSumPlus value.
        if (!args[1].equals("00"))
        	FirmaDigitalServer_Check(LvarChkSum, (args.length>=3 && args[2].equals("true") ));
        
        String LvarSPort = Server.getPrefs("FirmaDigitalServer.SSLport", "0");
        // The preference defaults to "0" when unset; this is reported but not fatal, and the pings
        // below still run with that port.
        if (LvarSPort.equals("0")) sbError("No se ha registrado en javascript: localStorage.getItem(\"FirmaDigitalServer.Port\")",false);

        FirmaDigitalServer_Ping("SOCKET", "localhost", LvarSPort);
        FirmaDigitalServer_Ping("SSLSOCKET", "firmadigitallocal.com", LvarSPort);
        RemoteServer_Ping("https://firmadigitallocal.com:"+LvarSPort+"/FirmaDigitalServer?OP=ping&data=0", "pong");
        // The retry variant rethrows only a FileNotFoundException; the fallback then pings the
        // same URL with login.cfc swapped back to sign.cfc. Any other failure has already been
        // reported inside and is not rethrown.
        try {
        	RemoteServer_Ping_ConReintento(args[0], "ERROR: El token no existe");
        } catch (Exception nodejs) {
        	RemoteServer_Ping(args[0].replace("login.cfc","sign.cfc"), "ERROR: El token no existe");
        }
        RemoteServer_Ping("http://tsa.sinpe.fi.cr/tsa/SellarTiempo.asmx?WSDL", "SellarTiempoSoap");
        RemoteServer_Ping("http://ocsp.sinpe.fi.cr/","<html>");
        RemoteServer_Ping("http://fdi.sinpe.fi.cr/repositorio/CA%20SINPE%20-%20PERSONA%20FISICA%20v2(1).crl",".crl");
	}

	/**
	 * Prints the message and, only when pFinal is true, exits with status -1.
	 */
	private static void sbError(String pMSG, boolean pFinal) {
		System.out.println("ERROR: "+pMSG);
		if (pFinal)
			System.exit(-1);
	}

	/**
	 * Connects over TLS to pHost:pPort, sends the line "ping" and expects "OK" as the first reply
	 * line. Host-name and validity-date checks run only for type "SSLSOCKET"; the "SOCKET" call
	 * still completes a TLS handshake.
	 */
	private static void FirmaDigitalServer_Ping(String pType, String pHost, String pPort) {
		boolean LvarOK = true;
		SSLSocket LvarSocket = null;
		try {
			System.out.println("");
			System.out.println("Verificando comunicación por "+pType+" con servidor local: "+pHost);
            String LvarPathJAR = System.getProperty("user.home")+File.separator+"FirmaDigital"+File.separator+"lib"+File.separator+"FirmaDigitalServer.jar";

            // A missing JAR is reported, but the connection is still attempted.
            if (!(new File(LvarPathJAR)).exists()) {
            	LvarOK = false;
            	sbError("No se ha instalado el FirmaDigitalServer",false);
            }
            
		    String LvarHome = System.getProperty("user.home")+File.separator+"FirmaDigital"+File.separator+"lib"+File.separator;
		    // These properties must be set before SSLSocketFactory.getDefault(), because the
		    // default factory reads them when it is created.
		    System.setProperty("javax.net.ssl.trustStoreType", "jks");
		    System.setProperty("javax.net.ssl.trustStore", LvarHome+"FirmaDigitalServer.lib");
		    System.setProperty("javax.net.ssl.trustStorePassword", "keystore-password");
    		SSLSocketFactory f = (SSLSocketFactory)SSLSocketFactory.getDefault();
            LvarSocket=(SSLSocket)f.createSocket(pHost, Integer.valueOf(pPort));
            // The handshake runs now so the peer certificates are available; the default trust
            // manager fails it if the chain is not trusted by the configured store.
            LvarSocket.startHandshake();

            // Element 0 of the peer chain is the server's own certificate, whose subject holds the
            // CN checked below.
            String LvarCertHost = ((X509Certificate) LvarSocket.getSession().getPeerCertificates()[0]).getSubjectDN().toString();
    		if (pType.equals("SSLSOCKET")) {
    			if (!fnHost_OK(LvarCertHost, pHost))
    				throw new Exception("SSLSocket ha determinado que la conexión no es segura. El certificado pertenece a: "+LvarCertHost);
    			
    			Date LvarCertIni=((X509Certificate) LvarSocket.getSession().getPeerCertificates()[0]).getNotBefore();
    			Date LvarCertFin=((X509Certificate) LvarSocket.getSession().getPeerCertificates()[0]).getNotAfter();
    			Long LvarNow = (new Date()).getTime();
    			// Both bounds are strict: the certificate fails if now equals its notBefore or its
    			// notAfter instant.
    			if (LvarNow <= LvarCertIni.getTime())
    				throw new Exception("SSLSocket ha determinado que la conexión no es segura. El certificado empieza a regir posterior a: "+LvarCertIni);
    			if (LvarNow >= LvarCertFin.getTime())
    				throw new Exception("SSLSocket ha determinado que la conexión no es segura. El certificado venció a partir del: "+LvarCertFin);
    		}

            BufferedReader LvarIn = new BufferedReader( new InputStreamReader( LvarSocket.getInputStream() ) );
            PrintWriter LvarOut = new PrintWriter( LvarSocket.getOutputStream(),true);
            LvarOut.println("ping");
            // readLine returns null when the server closes without replying; the equals call below
            // then throws, and the catch reports that as a communication error.
            String LvarLine=LvarIn.readLine();
            LvarOut.close();
            LvarIn.close();
            LvarSocket.close();
            
			if (!LvarLine.equals("OK")) {
				LvarOK = false;
            	sbError("Error del Servidor "+pHost+":"+pPort+"\n"+LvarLine,false);
			}
		} catch(Exception e) {
			LvarOK = false;
	    	e.printStackTrace();
	        LOGGER.log(Level.SEVERE, e.getMessage());
            sbError("Error de comunicación con "+pHost+":"+pPort+"\n"+e.toString(),false);
		} finally {
			// Closes again in case an exception skipped the close in the try block.
			try {if (LvarSocket!=null) LvarSocket.close();} catch (Exception e) {}
		}
		
		if (LvarOK) System.out.println("OK");
	}
	
	/**
	 * Compares the JAR's checksum with the value main derived from its second argument. Any
	 * exception is fatal through sbError with pFinal true.
	 */
	private static void FirmaDigitalServer_Check(String pChecksum, boolean pVer) {
		boolean LvarOK = true;
		try {
			System.out.println("");
			System.out.println("Verificando checksum de FirmaDigitalServer.jar");
            String LvarPathJAR = System.getProperty("user.home")+File.separator+"FirmaDigital"+File.separator+"lib"+File.separator+"FirmaDigitalServer.jar";

            if (!(new File(LvarPathJAR)).exists()) {
            	LvarOK = false;
            	sbError("No se ha instalado el FirmaDigitalServer",false);
            }
            
            String LvarChecksum = Checksum.getChecksum(LvarPathJAR);
            if (!LvarChecksum.equals(pChecksum)) {
            	LvarOK = false;
            	sbError("El Checksum no corresponde", false);
                if (pVer) {
                	System.out.println(LvarPathJAR);
                	System.out.println("ChkSumPlus="+Checksum.getChkSumPlus(LvarChecksum));
                }
            }
		} catch(Exception e) {
			LvarOK = false;
	    	e.printStackTrace();
	        LOGGER.log(Level.SEVERE, e.getMessage());
            sbError("Error de verificación\n"+e.toString(),true);
		}
		
		if (LvarOK) System.out.println("OK");
	}

	/**
	 * Same ping, except that a FileNotFoundException propagates to the caller so it can retry
	 * another URL.
	 */
	public static void RemoteServer_Ping_ConReintento(String pUrl, String pResponse) throws Exception {
		RemoteServer_Ping(pUrl,pResponse,true);
	}

	/**
	 * Ping without retry; every exception is swallowed, because failures are already printed
	 * inside.
	 */
	public static void RemoteServer_Ping(String pUrl, String pResponse) {
		try {
			RemoteServer_Ping(pUrl,pResponse,false);
		} catch (Exception e) {/*ignorado*/}
	}

	/**
	 * Pre-checks the connection with a bare socket (TLS plus certificate CN and date checks for
	 * https), closes it, then calls doHTTP for the real GET. When pConReintento is true, a
	 * FileNotFoundException is rethrown; every other failure is printed.
	 */
	public static void RemoteServer_Ping(String pUrl, String pResponse, Boolean pConReintento) throws Exception {
		boolean LvarOK = true;
		String LvarPath = "";
		
		try {
			System.out.println("");
			// The label is "local" only for the local service host, and the query string is cut
			// off before printing.
			System.out.println("Verificando comunicación por WEB con servidor "+(pUrl.contains("firmadigitallocal.com")?"local":"remoto")+": "+pUrl.split("\\?")[0]);

			URL LvarURL = new URL(pUrl);
			LvarPath = LvarURL.getPath();

			if (LvarURL.getProtocol().equals("https")) {
				System.out.print("- Abriendo  SSLSocket... ");
				int LvarPort = LvarURL.getPort();
				// getPort returns -1 when the URL names no port, so the scheme default 443 is
				// used.
				if (LvarPort==-1) LvarPort=443;
	            String LvarHome = System.getProperty("user.home")+File.separator+"FirmaDigital"+File.separator+"lib"+File.separator;
	            System.setProperty("javax.net.ssl.trustStoreType", "jks");
	            System.setProperty("javax.net.ssl.trustStore", LvarHome+"FirmaDigitalServer.lib");
	            System.setProperty("javax.net.ssl.trustStorePassword", "keystore-password");
	    		SSLSocketFactory f = (SSLSocketFactory)SSLSocketFactory.getDefault();
	            SSLSocket LvarSocket1=(SSLSocket)f.createSocket( LvarURL.getHost(), LvarPort);
				System.out.println("-> SSLSocket abierto.");
				System.out.print("- Iniciando Handshake... ");
	            LvarSocket1.startHandshake();
	            
    			String LvarCertHost = ((X509Certificate) LvarSocket1.getSession().getPeerCertificates()[0]).getSubjectDN().toString();
    			// The certificate CN must match the URL host, using the same wildcard rules as for
    			// the local service.
    			if (!fnHost_OK(LvarCertHost,LvarURL.getHost()))
    				throw new Exception("SSLSocket ha determinado que la conexión no es segura. El certificado pertenece a: "+LvarCertHost);
    			
    			Date LvarCertIni=((X509Certificate) LvarSocket1.getSession().getPeerCertificates()[0]).getNotBefore();
    			Date LvarCertFin=((X509Certificate) LvarSocket1.getSession().getPeerCertificates()[0]).getNotAfter();
    			Long LvarNow = (new Date()).getTime();
    			if (LvarNow <= LvarCertIni.getTime())
    				throw new Exception("SSLSocket ha determinado que la conexión no es segura. El certificado empieza a regir posterior a: "+LvarCertIni);
    			if (LvarNow >= LvarCertFin.getTime())
    				throw new Exception("SSLSocket ha determinado que la conexión no es segura. El certificado venció a partir del: "+LvarCertFin);

	            System.out.println("-> Handshake realizado.");
	            System.out.print("- Cerrando  SSLSocket... ");
	            LvarSocket1.close();
				System.out.println("-> SSLSocket cerrado");
				System.out.print("- Iniciando comunicación HTTPS...");
			} else {
				System.out.print("- Abriendo Socket... ");
	    		SocketFactory f = SocketFactory.getDefault();
				int LvarPort = LvarURL.getPort();
				if (LvarPort==-1)
					LvarPort=80;
				System.out.print("- Puerto... "+LvarPort);
	            Socket LvarSocket2=f.createSocket( LvarURL.getHost(), LvarPort);
				System.out.println("-> Socket abierto.");
				System.out.print("- Cerrando Socket... ");
	            LvarSocket2.close();
				System.out.println("-> Socket cerrado.");
				System.out.print("- Iniciando comunicación HTTP...");
			}
			
			doHTTP(pUrl, true, pResponse);
	        System.out.println("");

		} catch(Exception e) {
			LvarOK = false;
            System.out.println("");
			// The class is compared exactly, so subclasses of FileNotFoundException are reported,
			// not retried. LvarPath is still empty if the URL failed to parse.
			if (pConReintento && (e.getClass().equals(FileNotFoundException.class))) {
				System.out.println("(No se encontró "+LvarPath+" , realizando reintento para Nodejs...)");
				throw e;
			} else {
	            sbError("Error de comunicación con "+pUrl+"\n"+e.toString(),false);
	            Thread.sleep(200);
	        	e.printStackTrace();
				Thread.sleep(200);
			}
		}
		
		if (LvarOK) System.out.println("OK");
	}

	/**
	 * Sends a GET to pURL, or a POST with the query string moved into a form body, decodes the
	 * body according to Content-Encoding and accepts it if it starts with "OK" or contains
	 * pResponse. For example, with pResponse "ERROR: El token no existe", that error body passes,
	 * which shows the endpoint was reached. Any other body throws with the full text.
	 */
	public static String doHTTP ( String pURL
	        					, boolean pGet
	        					, String pResponse
	        					) throws Exception
	{
		HttpURLConnection LvarConn = null;
		BufferedReader br = null;
		OutputStream os = null;
		OutputStreamWriter ow = null;
		ByteArrayInputStream bis = null;
		
		try {

			if (pGet) {
				URL LvarURL = new URL( pURL );
				LvarConn = (HttpURLConnection)LvarURL.openConnection();
				LvarConn.setReadTimeout(10000);
				LvarConn.setRequestProperty ("Connection", "keep-alive");
				LvarConn.setRequestProperty ("Cache-Control", "max-age=0");
				LvarConn.setRequestProperty ("Upgrade-Insecure-Requests", "1");
				LvarConn.setRequestProperty ("OriginURL", "https://firmadigitallocal.com");
				LvarConn.setRequestProperty ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
				LvarConn.setRequestProperty ("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				LvarConn.setRequestProperty ("Accept-Encoding", "gzip, deflate");
				LvarConn.setRequestProperty ("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
				LvarConn.setRequestProperty ("Content-Type", "text/html;charset=UTF-8");
				LvarConn.setRequestMethod("GET");
			} else {
				// Separa los parámetros de la URL para enviarlos en el cuerpo del POST
				String[] LvarUrlArray = pURL.split("\\?");
				// The POST path needs a '?' in the URL; without one, index 1 is out of range.
				pURL = LvarUrlArray[0]; //URL de conexión sin parametros
				String LvarParams = LvarUrlArray[1]; //Lista de parametros
				
				URL LvarURL = new URL( pURL );
				LvarConn = (HttpURLConnection)LvarURL.openConnection();
				LvarConn.setReadTimeout(10000);
				LvarConn.setDoInput( true );
				LvarConn.setDoOutput( true );
				LvarConn.setUseCaches(false);
			    
				LvarConn.setRequestProperty ("Connection", "keep-alive");
				LvarConn.setRequestProperty ("Cache-Control", "max-age=0");
				LvarConn.setRequestProperty ("Upgrade-Insecure-Requests", "1");
				LvarConn.setRequestProperty ("OriginURL", "https://firmadigitallocal.com");
				LvarConn.setRequestProperty ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
				LvarConn.setRequestProperty ("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*//*;q=0.8");
				LvarConn.setRequestProperty ("Accept-Encoding", "gzip, deflate");
				LvarConn.setRequestProperty ("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
				//no enviar charset=UTF-8 en el Content-Type del POST
				LvarConn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			    LvarConn.setRequestProperty( "Content-Length", Integer.toString( LvarParams.length() ));
				LvarConn.setRequestMethod("POST");
			    
				os = LvarConn.getOutputStream();
				bis = new ByteArrayInputStream( LvarParams.getBytes( "UTF-8"));
				// Copies the UTF-8 parameter bytes to the request body in chunks of up to 4000
				// bytes.
				byte[] buffer = new byte[4000];
				int bytesRead = 0;
				while ((bytesRead = bis.read(buffer,0,buffer.length)) != -1) {
					os.write(buffer,0,bytesRead);
				}
				bis.close(); bis=null;
				os.close(); os=null;
			}
			
		    // For POST, the connection is already open from getOutputStream, and connect() then
		    // has no effect.
		    LvarConn.connect();
		        
		    // Only a missing, "gzip" or "deflate" encoding is decoded; any other value throws
		    // before the body is read.
		    if (LvarConn.getContentEncoding()==null) {
		    	br = new BufferedReader(new InputStreamReader(LvarConn.getInputStream(),"utf-8"));
		    } else
			if (LvarConn.getContentEncoding().equals("gzip")) {
		    	br = new BufferedReader(new InputStreamReader(new GZIPInputStream(LvarConn.getInputStream()),"utf-8"));
		    } else
			if (LvarConn.getContentEncoding().equals("deflate")) {
		    	br = new BufferedReader(new InputStreamReader(new InflaterInputStream(LvarConn.getInputStream()),"utf-8"));
		    } else {
		    	throw new Exception("El ContentEncoding enviado por el Server no es soportado: "+LvarConn.getContentEncoding());
		    }

		    String LvarRes = "";
		    String LvarLin = "";
		    while ((LvarLin = br.readLine()) != null) {
		        // Lines are joined with "\n" and no trailing newline, so "OK" at the start of the
		        // first line is enough for the check below.
		        if (!LvarRes.equals("")) LvarRes += "\n";
		        LvarRes += LvarLin;
		    }
		    
		    if (!LvarRes.startsWith("OK")) {
		    	if (!LvarRes.contains(pResponse))
		    		throw new Exception("Respuesta no esperada:\n"+LvarRes);
			}
		    
		    return LvarRes;

		} finally {
			if (bis!=null)	{bis.close(); bis=null;}
			if (os!=null)	{os.close(); os=null;}
			if (ow!=null)	{ow.close(); ow=null;}
			if (LvarConn!=null)	{LvarConn.disconnect(); LvarConn=null;}
			if (br!=null)	{br.close(); br=null;}
		}
	}
	
	/**
	 * Takes the value after the first "cn=" in the lower-cased subject DN, up to the next comma.
	 * The appended comma gives a final CN a terminator. Example: "CN=*.svc.go.cr, O=X" gives
	 * "*.svc.go.cr"; dropping "*" and then "." leaves "svc.go.cr", and host "api.svc.go.cr" passes
	 * by suffix. A CN without "*" must equal the host exactly.
	 */
	private static boolean fnHost_OK (String pCN, String pHost) {
		pCN=pCN.toLowerCase()+",";
		pHost=pHost.toLowerCase();
		int LvarPto = pCN.indexOf("cn=");
		if (LvarPto==-1) return false;
		pCN = pCN.substring(LvarPto+3);
		LvarPto = pCN.indexOf(",");
		pCN = pCN.substring(0,LvarPto).trim();
		LvarPto = pCN.indexOf("*");
		if (LvarPto!=-1) { //solo soporta el comodín al inicio, ej: *.????.go.cr
			pCN=pCN.substring(1);
			if (pCN.startsWith(".")) pCN=pCN.substring(1);
			return pHost.endsWith(pCN);
		}
		
		return pHost.equals(pCN);
	}

	/**
	 * Maps a 4-bit value 0..15 to its uppercase hex digit.
	 */
	private static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Writes two hex digits per byte, high nibble first; for example byte -1 masks to 255 and
	 * gives "FF", and 10 gives "0A". A null array gives "NULL" and an empty one gives "".
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes==null) return "NULL";
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

}
