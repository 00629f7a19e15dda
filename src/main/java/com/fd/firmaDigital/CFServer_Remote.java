/*
 * Runs a multi-step remote signing service for XML documents (XAdES, via the DSS library) and PDF
 * documents (PAdES), plus a console driver that calls it in the same process. Each request is a
 * \037-separated string. Step 1 registers a token with a zipped document. Step 2 checks a signed
 * authorization over the certificate chain and returns DATA_TO_SIGN. Step 3, or steps 31 and 32,
 * take the document signature and return the signed file. Between calls, state lives in FvarLista
 * under the token: the original document after step 1, the Sign_*_obj after step 2, and nothing
 * after step 3 or 31. The steps must run in that order, and a timeout thread drops each token
 * after 120 seconds.
 */
package com.fd.firmaDigital;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CFServer_Remote {
  /**
   * Values are a String (XML) or a byte[] (PDF) after step 1, and a Sign_XAdES_obj or
   * Sign_PAdES_obj after step 2; the type stored is what later steps branch on.
   */
  private static Map FvarLista = Collections.synchronizedMap(new HashMap()); // la usan los hilos del servidor y los timeouts
  /**
   * Lets a newer timeout thread for a reused token replace the older one, so the older thread's
   * conditional remove fails and the new token's document survives.
   */
  private static Map FvarTimeouts = Collections.synchronizedMap(new HashMap()); // el timeout vigente de cada token

  /**
   * Console loop: the first letter (X or P) picks XML or PDF, and the last letter (O or B) picks
   * the online flow (step 3) or the batch flow (steps 31 then 32); each run drives sign() through
   * every step with the fixed token "1234".
   */
  public static void main(String[] args) throws Exception {
    String LvarJSON = "";
    System.out.println(AAA_Version.getCopyright());

    DataInputStream in = new DataInputStream(System.in);
    String LvarOpt = "";
    while ( true) {
      System.out.println("\nXO=XML Online\nPO=PDF Online\nXB=XML Batch\nPB=PDF Batch\nS=Salir\n");
      System.out.print("Digite una opcion: ");
      LvarOpt  = in.readLine();
      // A null read (end of input) exits just like "S".
      if (LvarOpt == null || LvarOpt.equals("S"))
        System.exit(1);
      // Wrapping both sides in commas matches only whole codes; for example "X" becomes ",X,",
      // which is not in the list, so it is rejected.
      if (",XO,PO,XB,PB,".contains("," + LvarOpt + ",")) {
        String LvarC31 = "\037";
        String LvarC30 = "\036";
        String LvarData = "";

        // Both sample files are read on every run even though only one is sent, so both paths must
        // exist.
        String LvarXML = new String(Files.readAllBytes(Paths.get("c:/java_test/Ejemplos/test_xml1.xml")), "UTF-8");
        byte[] LvarPDF = Files.readAllBytes(Paths.get("c:/java_test/Ejemplos/test_pdf1.pdf"));

        System.out.println("PASO 1: Se crea el Token y se envía el Documento Original");
        if (LvarOpt.startsWith("X"))
          LvarData = "1" +LvarC31+ "1234" +LvarC31+ "XML" +LvarC31+ Criptografia.zipCompress(LvarXML);
        else
          LvarData = "1" +LvarC31+ "1234" +LvarC31+ "PDF" +LvarC31+ Criptografia.zipCompress(LvarPDF);
        System.out.println("PARAMETROS: " + LvarData);
        // ********************************
        LvarJSON = sign(LvarData);
        // ********************************
        String LvarToken = new JSONObject(LvarJSON).getString("TOKEN");
        System.out.println(LvarToken + "\n");

        // Chooses between the smart card key and a PKCS#12 keystore file; each later signing block
        // repeats the same choice, so all of them must stay consistent.
        boolean conFirmaDigital = true;
        SmartCard LvarSmartCard = new SmartCard();
        KeyStore p12 = null;
        String LvarAlias1;
        Certificate[] LvarCerts;
        X509Certificate X509;

        // Cargo los certificados. . . .
        if (conFirmaDigital) {
          LvarSmartCard = new SmartCard();
          LvarAlias1 = "ClaveDeFirma";
          // readData returns the chain, and element 0 is taken as the signer certificate.
          LvarCerts = LvarSmartCard.readData("PIN_SMARTCARD".toCharArray(), LvarAlias1);
          X509 = (X509Certificate) LvarCerts[0];
        }
        else {
          p12 = KeyStore.getInstance("pkcs12");
          p12.load(new FileInputStream("C:\\FirmaDigitalServer\\FirmaDigitalServer.p12"), "PASSWORD_P12".toCharArray());
          // Only the first alias in the keystore is used.
          LvarAlias1 = p12.aliases().nextElement();
          X509 = (X509Certificate) p12.getCertificate(LvarAlias1);
          LvarCerts = p12.getCertificateChain(LvarAlias1);
        }

        // The signer certificate goes first because step 2 on the server treats element 0 as the
        // signer when verifying and building the signature.
        String LvarX509s = Criptografia.zipCompress( X509.getEncoded());
        // Se agregan los demás certificados de la cadena a continuación del primero
        for (int i = 0; i < LvarCerts.length; i++) {
          // This is an identity comparison, so in the smart card branch, where X509 is
          // LvarCerts[0], that entry is skipped rather than repeated.
          if ( LvarCerts[i] != X509) {
            // Any certificate that fails to cast or encode is silently left out of the chain
            // string.
            try {
              X509Certificate X509_I = (X509Certificate) LvarCerts[i];
              LvarX509s = LvarX509s +LvarC30+ Criptografia.zipCompress( X509_I.getEncoded());
            }
            catch (Exception e) {
            }
          }
        }

        // The server rebuilds exactly this text (token, comma, the raw certificate field) before
        // hashing, so the chain string must be sent unchanged in step 2 or verification fails.
        String LvarDataV = "1234,"+LvarX509s;
        MessageDigest LvarSHA256 = MessageDigest.getInstance("SHA-256");
        // getBytes uses the platform default charset on both sides.
        byte[] LvarHashV = LvarSHA256.digest(LvarDataV.getBytes());

        byte[] LvarFirma;
        // The SHA-256 digest itself is fed to Signature, which hashes again under its own
        // algorithm; verifySign on the server updates with the same digest bytes, so both sides
        // agree.
        if (conFirmaDigital) {
          // The algorithm name comes from the certificate, and that is the same name verifySign
          // uses on the server.
          String LvarDigitalSignatureAlgorithm = X509.getSigAlgName(); //Ex: "SHA256withRSA"
          Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
          PrivateKey LvarKey = LvarSmartCard.getPrivateKey("PIN_SMARTCARD".toCharArray());
          LvarDSA.initSign(LvarKey);
          LvarDSA.update(LvarHashV);
          LvarFirma = LvarDSA.sign();
        }
        else {
          String LvarDigitalSignatureAlgorithm = X509.getSigAlgName(); //Ex: "SHA256withRSA"
          Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
          Key LvarKey = p12.getKey(LvarAlias1, "PASSWORD_P12".toCharArray());
          LvarDSA.initSign((PrivateKey) LvarKey);
          LvarDSA.update(LvarHashV);
          LvarFirma = LvarDSA.sign();
        }

        System.out.println( "PASO 2: Se envía la Cadena de Certificaciones para que el servidor prepare el documento y devuelva el dato a firmar");
        // Step 2 fields: step, token, chain joined by \036, and the zipped authorization
        // signature.
        LvarData = "2" +LvarC31+ "1234" +LvarC31+ LvarX509s +LvarC31+ Criptografia.zipCompress( LvarFirma);
        System.out.println("PARAMETROS: " + LvarData);
        // ********************************
        LvarJSON = sign(LvarData);
        // ********************************
        String LvarDataToSign = new JSONObject(LvarJSON).getString("DATA_TO_SIGN");
        // DATA_TO_SIGN is the zipped form of the bytes the device must sign: SignedInfo for XML,
        // or the DSS data to sign for PDF.
        System.out.println("DATA_TO_SIGN=" + LvarDataToSign + "\n");

        // ***************************
        System.out.println("PASO REMOTO: Esto simula la firma del móvil");
        // ***************************
        // Simulo el móvil: recibo "DATA_TO_SIGN" para firmar. . . .
        byte[] LvarData2Sign = Criptografia.zipDecompressToByteArray(LvarDataToSign);

        // These bytes are signed as received, with no pre-hash, because sbPASO_31 verifies against
        // the same stored bytes.
        if (conFirmaDigital) {
          String LvarDigitalSignatureAlgorithm = X509.getSigAlgName(); //Ex: "SHA256withRSA"
          Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
          PrivateKey LvarKey = LvarSmartCard.getPrivateKey("PIN_SMARTCARD".toCharArray());
          LvarDSA.initSign(LvarKey);
          LvarDSA.update(LvarData2Sign);
          LvarFirma = LvarDSA.sign();
        }
        else {
          String LvarDigitalSignatureAlgorithm = X509.getSigAlgName(); //Ex: "SHA256withRSA"
          Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
          Key LvarKey = p12.getKey(LvarAlias1, "PASSWORD_P12".toCharArray());
          LvarDSA.initSign((PrivateKey) LvarKey);
          LvarDSA.update(LvarData2Sign);
          LvarFirma = LvarDSA.sign();
        }
        // ***************************

        System.out.println("SignatureValue=" + Criptografia.zipCompress( LvarFirma) + "\n");

        String LvarDOC64 = "";
        // A trailing "O" selects step 3; any other accepted option ends in "B" and takes the 31/32
        // path.
        if (LvarOpt.endsWith("O")) {
          System.out.println("PRUEBA con firma Online");
          System.out.println("PASO 3: se envía la FirmaDigital del doc para que el servidor arme el documento firmado y lo devuelva");
          // Step 3 fields: step, token, and the zipped document signature.
          LvarData = "3" +LvarC31+ "1234" +LvarC31+ Criptografia.zipCompress( LvarFirma);
          System.out.println("PARAMETROS: " + LvarData);
          // ********************************
          LvarJSON = sign(LvarData);
          // ********************************
          String LvarTITULO = LvarOpt.startsWith("X") ? "XML_ZIP64" : "PDF_ZIP64";
          // The response key is XML_ZIP64 or PDF_ZIP64, matching what sbPASO_32 writes for each
          // type.
          LvarDOC64 = new JSONObject(LvarJSON).getString(LvarTITULO);
          System.out.println(LvarTITULO + "=" + LvarDOC64 + "\n");
        }
        else {
          System.out.println("PRUEBA con firma Batch, para enconlar");
          System.out.println("PASO 31: se envía la FirmaDigital del doc para almacenarlo en el sign_object, y lo devuelve serializado para guardarlo en la base de datos");
          // Step 31 takes the same fields as step 3 but returns the signing object instead of the
          // finished document.
          LvarData = "31" +LvarC31+ "1234" +LvarC31+ Criptografia.zipCompress( LvarFirma);
          System.out.println("PARAMETROS: " + LvarData);
          // ********************************
          LvarJSON = sign(LvarData);
          // ********************************
          // El objeto Sign_*_obj se devuelve serializado en BASE64
          String LvarSign_Obj = new JSONObject(LvarJSON).getString("SIGN_OBJ");
          System.out.println("SIGN_OBJ=" + LvarSign_Obj + "\n");
          System.out.println("Objeto serializado, len="+LvarSign_Obj.length()+", contiene:  Objetos de trabajo para FirmaDigital: Documento + Parametros de Firma + Certificados + Dato a Firmar + Valor de la Firma");
          System.out.println("Valor: "+LvarSign_Obj);
          System.out.println("Este objeto puede ser guardado en base de datos y enviado posteriormente al PASO 32 para generar el documento firmado en XAdES o PAdES\n");

          System.out.println("PASO 32: se envía sign_object serializado para deserializarlo para que arme el documento firmado y lo devuelva");
          // Step 32 carries no token: field 1 is the whole serialized object, so it still works
          // after step 31 has removed the token.
          LvarData = "32" +LvarC31+ LvarSign_Obj;
          System.out.println("PARAMETROS: " + LvarData);
          // ********************************
          LvarJSON = sign(LvarData); 
          // ********************************
          String LvarTITULO = LvarOpt.startsWith("X") ? "XML_ZIP64" : "PDF_ZIP64";
          LvarDOC64 = new JSONObject(LvarJSON).getString(LvarTITULO);
          System.out.println(LvarTITULO + "=" + LvarDOC64 + "\n");
        }

        // Se guarda el documento firmado devuelto por el servidor
        if (LvarOpt.startsWith("X")) {
          // The output name includes the option, for example "test_pdf_XO.xml" or
          // "test_pdf_PB.pdf".
          String LvarXML2 = Criptografia.zipDecompressToString(LvarDOC64);
          Files.write(Paths.get("c:/java_test/Ejemplos/test_pdf_"+LvarOpt+".xml"), LvarXML2.getBytes("UTF-8"));
        }
        else {
          byte[] LvarPDF2 = Criptografia.zipDecompressToByteArray(LvarDOC64);
          Files.write(Paths.get("c:/java_test/Ejemplos/test_pdf_"+LvarOpt+".pdf"), LvarPDF2);
        }

        System.out.println("****** FINAL *******");
        // A SmartCard instance always exists, even on the keystore branch, so logout is always
        // called.
        LvarSmartCard.logout();
      }
      else
        System.out.println("Opcion incorrecta...");
    }
  }

	// **********************************************************************************************************************
  // **********************************************************************************************************************
  // **********************************************************************************************************************

	public static String  sign (String pData) throws Exception {
    // Retorno = JSON_String. . .

    // Parametros separados por \037
    // 0 = Paso para firma: 1, 2, 3, 31 o 32
    // 1 = token (excepto en paso 32)
    // Si paso=1
    //   2= XML/PDF
    //   3= XML_ZIP64 ó PDF_ZIP64 (se descomprime segun tipo) original
    // Si paso=2
    //   2= Cadena de Certificados a usar para firmar, cada uno en ZipBase64, separados por \036
    //   3= ZipBase64=Firma de la autorizacion (token + cadena de certificados)
    // Si paso=3
    //   2= ZipBase64=Valor de la firma del Documento
    // Si paso=31
    //   2= ZipBase64=Valor de la firma del Documento
    // Si paso=32
    //   1= ZipBase64=objeto Sign_*_obj.zipCompress()
    // *****************************

    String LvarC31 = "\037";
    // Separates the certificates inside field 2 of step 2.
    String LvarC30 = "\036";
    // String.split drops trailing empty fields, so a short request such as "3\0371234" has only
    // two elements; reading LvarData[2] then throws and the catch below returns an ERROR JSON.
    String[] LvarData = pData.split(LvarC31);
    try {
      if (LvarData[0].equals("1")) {
        // PASO 1: Presento Documento a firmar y devuelve el token
        // Parametros: 1=Token, 2=XML/PDF, 3=ZipBase64=Documento original para firmar
        String LvarToken = LvarData[1];
        if (LvarData[2].equals("XML")) {
          String LvarXML = Criptografia.zipDecompressToString(LvarData[3]);
          // Throws if the token is already registered, so two documents can never share a token.
          newTokenXML(LvarToken, LvarXML);
        }
        else
        if (LvarData[2].equals("PDF")) {
          byte[] LvarPDF = Criptografia.zipDecompressToByteArray(LvarData[3]);
          newTokenPDF(LvarToken, LvarPDF);
        }
        else
          throw new Exception("TIPO_DOC solo puede ser XML o PDF: "+LvarData[2]);

        // JSONObject.quote escapes the token, because it is caller text.
        return "{ "
                  + "\"Resultado\": \"OK\", "
                  + "\"TOKEN\": " + JSONObject.quote(LvarToken) + " "
                + "}";
      }
      else
      if (LvarData[0].equals("2")) {
        // getToken only checks that the token is present; if it already holds a Sign_*_obj from an
        // earlier step 2, the type checks below reject it.
        String LvarToken = getToken(LvarData[1]);
        // Parametros: 2=Cadena de Certificados (cada uno en ZipBase64, separados por \036), 3=Firma
        // Recupero los Certificados en ZIP64 para comprobación. . . 
        String[] LvarCerts = LvarData[2].split(LvarC30);
        CertificateToken[] LvarX509s = new CertificateToken[ LvarCerts.length];
        for (int i = 0; i < LvarCerts.length; i++) {
          LvarX509s[i] = new CertificateToken(Criptografia.byteArrayToX509( Criptografia.zipDecompressToByteArray(LvarCerts[i])));
        }

        // Recupero firma en ZIP64 para comprobacion. . 
        byte[] LvarSign = Criptografia.zipDecompressToByteArray(LvarData[3]);

        // Valido - Verifico la firma de esta autorizacion. . . 
        String LvarDataV = LvarToken +","+ LvarData[2];
        MessageDigest LvarSHA256 = MessageDigest.getInstance("SHA-256");
        byte[] LvarHashV = LvarSHA256.digest(LvarDataV.getBytes());
        // Checked against the first certificate's public key; a mismatch throws "Datos corruptos
        // en PASO 2" and leaves the stored document in place.
        verifySign(LvarData[0], LvarHashV, LvarX509s[0].getCertificate(), LvarSign);

        // *****************************
        // ****** Inicio firma el doc.
        // *****************************
        // Recupero objeto(texto o byte[]) con el documento original. . .
        Object LvarDocumentoOriginal = FvarLista.get(LvarToken);
        // The type stored in step 1 decides the format: a String means XAdES and a byte[] means
        // PAdES.
        if (LvarDocumentoOriginal instanceof String) {
          // XML=String
          // Creo el objeto con los parametros de la firma
          Sign_XAdES_obj LvarXAdES_Objs = new Sign_XAdES_obj(LvarX509s[0], LvarX509s);
          // sign_1 prepares an enveloped XAdES-BASELINE-LT signature and leaves the bytes to sign
          // in pDS_SignedInfo.
          Sign_XAdES.sign_1(LvarXAdES_Objs, (String) LvarDocumentoOriginal, SignaturePackaging.ENVELOPED, true, SignatureLevel.XAdES_BASELINE_LT, "Firmado por");
          // The signing object replaces the document under the same token, and the timeout started
          // in step 1 keeps running, so all steps share one 120-second window.
          FvarLista.put(LvarToken, LvarXAdES_Objs);   // Grabo objeto para firmar. . .

          // Sent to the client; sbPASO_31 verifies the returned signature against this same field.
          String LvarDATA_TO_SIGN = Criptografia.zipCompress( LvarXAdES_Objs.pDS_SignedInfo.getBytes());

          return "{ "
                  + "\"Resultado\": \"OK\", "
                  + "\"DATA_TO_SIGN\": \"" + LvarDATA_TO_SIGN + "\" "
                + "}";
        }
        else
        if (LvarDocumentoOriginal instanceof byte[]) {
          // PDF=bytes
          // Creo el objeto con los parametros de la firma
          DSSDocument LvarDocumentToSign = new InMemoryDocument((byte[]) LvarDocumentoOriginal);

          // The PDF bytes are wrapped as an in-memory DSS document so that sign_1 can compute
          // pDataToSign.
          Sign_PAdES_obj LvarPAdES_Objs = new Sign_PAdES_obj(LvarDocumentToSign, LvarX509s[0], LvarX509s);
          Sign_PAdES.sign_1(LvarPAdES_Objs, SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_LT, "Firmado por");
          FvarLista.put(LvarToken, LvarPAdES_Objs);   // Grabo objeto para firmar. . .

          // As with XML, sbPASO_31 later verifies the document signature against these bytes.
          String LvarDATA_TO_SIGN = Criptografia.zipCompress( LvarPAdES_Objs.pDataToSign.getBytes());

          return "{ "
                  + "\"Resultado\": \"OK\", "
                  + "\"DATA_TO_SIGN\": \"" + LvarDATA_TO_SIGN + "\" "
                + "}";
        }
        else
          throw new Exception("Documento solo puede ser XAdES o PAdES: "+LvarDocumentoOriginal.getClass().getName());
      }
      else
      if (LvarData[0].equals("3")) {
        // PASO_3: Presento aqui la FirmaDigital del documento. . .
        // Parametros: 1=Token, 2=ZipBase64=Firma del Doc
        String LvarToken = getToken(LvarData[1]);

        // Recupero el objeto de firma y le coloco la firma del documento. . .
        Object LvarObj = sbPASO_31(LvarData[0], LvarToken, LvarData[2]);

        // Genero documento. . . y lo devuelvo. . 
        return sbPASO_32(LvarData[0], LvarObj);
      }
      else
      if (LvarData[0].equals("31")) {
        // PASO_31: Devuelve Objeto ya firmado y serializado para guardar en la base de datos
        // En este paso se recibe la firma del doc. XML o PDF y se coloca en el objeto Sign_*_obj. . . lo devuelve serializado para guardar en la base de datos.
        String LvarToken = getToken(LvarData[1]);

        // Recupero el objeto de firma y le coloco la firma del documento. . .
        Object LvarSign_Obj = sbPASO_31(LvarData[0], LvarToken, LvarData[2]);
        // Serializes the signing object, now holding the signature value, so it can be stored and
        // later replayed through step 32.
        String LvarSIGN_OBJ;
        if (LvarSign_Obj instanceof Sign_PAdES_obj)
          LvarSIGN_OBJ = ((Sign_PAdES_obj) LvarSign_Obj).zipCompress();
        else
        if (LvarSign_Obj instanceof Sign_XAdES_obj)
          LvarSIGN_OBJ = ((Sign_XAdES_obj) LvarSign_Obj).zipCompress();
        else
          throw new Exception("SIG_OBJ solo puede ser XAdES o PAdES: "+LvarSign_Obj.getClass().getName());

        return "{ "
                  + "\"Resultado\": \"OK\", "
                  + "\"SIGN_OBJ\": \"" + LvarSIGN_OBJ + "\" "
                + "}";
      }
      else
      if (LvarData[0].equals("32")) {
        // PASO_32: se envía sign_object serializado para deserializarlo para que arme el documento firmado y lo devuelva
        Object LvarObj = zipUnCompress(LvarData[1]);

        // Genero documento. . . y lo devuelvo. . 
        return sbPASO_32(LvarData[0], LvarObj);
      }
      // Reached for any step value other than 1, 2, 3, 31 or 32.
      throw new Exception("PASO solo puede ser 1,2,3,4 o 5: " + LvarData[0]);
    }
    catch (Exception e) {
      // Every failure, whether a bad step, a missing field, an expired token or a failed
      // verification, becomes a JSON reply with Resultado ERROR instead of an exception.
      e.printStackTrace();
      String LvarMSG = "CFServer_Remote";
      // The step is added only when there was more than one field; for example, a bare "9" gives
      // "CFServer_Remote: java.lang.Exception: ..." with no step.
      if (LvarData.length > 1 && LvarData[0].trim().length() > 0)
        LvarMSG += " - PASO "+LvarData[0];
      LvarMSG +=": " + e.toString();
      return "{ "
                + "\"Resultado\": \"ERROR\", "
                + "\"MSG\": " + JSONObject.quote(LvarMSG) + " "
              + "}";
    }
  }

  // ********************************************************************************
  // ********************************************************************************
  // ********************************************************************************

  private static void verifySign (String pPASO, String pData, X509Certificate pX509, byte[] pSimpleSign) throws Exception {
    // Encodes the text with the platform default charset and delegates to the byte overload.
    verifySign(pPASO, pData.getBytes(), pX509, pSimpleSign);
  }

	private static void verifySign (String pPASO, byte[] pData, X509Certificate pX509, byte[] pSimpleSign) throws Exception {
		// Uses the algorithm named by the certificate and throws instead of returning false, so
		// callers simply continue when the signature is valid.
		Signature LvarSignature = Signature.getInstance(pX509.getSigAlgName());
		LvarSignature.initVerify(pX509.getPublicKey());
		LvarSignature.update(pData);
		if (!LvarSignature.verify(pSimpleSign))
			throw new Exception("Datos corruptos en PASO "+pPASO);
	}

  private static void newTokenXML ( final String pToken, String pXML) throws Exception {
    // The duplicate check and the timeout start come before the put, so an existing token's
    // document is never overwritten.
    newToken(pToken);
    FvarLista.put(pToken, pXML);
  }

  private static void newTokenPDF ( final String pToken, byte[] pPDF) throws Exception {
    newToken(pToken);
    FvarLista.put(pToken, pPDF);
  }

  /**
   * Runs a separate thread per token that sleeps 120*1000 ms, which is 120 seconds, and then drops
   * the token.
   */
  private static void newToken ( final String pToken) throws Exception {
    // El token se elimina después de 2 minutos 
    if (FvarLista.containsKey(pToken))
      throw new Exception("Ya existe el Token "+pToken);

    Thread LvarTimeout = new Thread() {
      @Override
      public void run() {
        try{
          Thread.sleep(120*1000);
          // remove(key, value) succeeds only while this thread is still the one mapped to the
          // token; a token re-created after deletion has a newer thread mapped, so this older one
          // leaves it alone.
          if (FvarTimeouts.remove(pToken, this)) // un timeout anterior no borra el token vuelto a crear
            FvarLista.remove(pToken);
        }
        catch (Exception ignore) { }
      }
    };
    FvarTimeouts.put(pToken, LvarTimeout);
    LvarTimeout.start();
  }
  
  /**
   * Fails both for unknown tokens and for tokens already expired or consumed by step 3 or 31.
   */
  private static String getToken( final String pToken) throws Exception {
    if (FvarLista.containsKey(pToken))
      return pToken;
    throw new Exception("El token no existe o ha expirado");
  }

  /**
   * Clears only the document entry; the timeout entry stays until its thread wakes and finds the
   * document already gone.
   */
  private static void delToken ( final String pToken) throws Exception {
    if (FvarLista.containsKey(pToken))
      FvarLista.remove(pToken);
  }

  /**
   * Shared by steps 3 and 31: it loads the step-2 object, checks the document signature, and
   * stores it as a SignatureValue on the object.
   */
  private static Object sbPASO_31(String pPASO, String pToken, String pSignatureValueZIP) throws Exception {
    byte[] LvarSignValueDoc = Criptografia.zipDecompressToByteArray( pSignatureValueZIP);

    // Recupero el objeto de firma guardado en el PASO 2. . .
    Object LvarSign_Obj = FvarLista.get(pToken);
    // The token is removed before verification, so even a failed signature consumes it and the
    // client must restart from step 1.
    delToken(pToken);

    CertificateToken LvarX509;
    byte[] LvarDataV;
    // A String or byte[] here means step 2 never ran for this token, and the else branch throws.
    if (LvarSign_Obj instanceof Sign_PAdES_obj) {
      Sign_PAdES_obj LvarObj = (Sign_PAdES_obj) LvarSign_Obj;
      LvarX509 = LvarObj.pCertificateSigner;
      LvarDataV = LvarObj.pDataToSign.getBytes();
    }
    else
    if (LvarSign_Obj instanceof Sign_XAdES_obj) {
      Sign_XAdES_obj LvarObj = (Sign_XAdES_obj) LvarSign_Obj;
      LvarX509 = LvarObj.pCertificateSigner;
      LvarDataV = LvarObj.pDS_SignedInfo.getBytes();
    }
    else
      throw new Exception("SIG_OBJ solo puede ser XAdES o PAdES: "+LvarSign_Obj.getClass().getName());

    // Verified over the exact bytes sent as DATA_TO_SIGN, using the signer certificate fixed in
    // step 2.
    verifySign(pPASO, LvarDataV, LvarX509.getCertificate(), LvarSignValueDoc);

    if (LvarSign_Obj instanceof Sign_PAdES_obj) {
      Sign_PAdES_obj LvarObj = (Sign_PAdES_obj) LvarSign_Obj;
      // The algorithm is taken from the signer certificate and paired with the raw signature bytes
      // for sign_2.
      LvarObj.pSignature = new SignatureValue(LvarX509.getSignatureAlgorithm(), LvarSignValueDoc);
      return LvarObj;
    }
    else
    if (LvarSign_Obj instanceof Sign_XAdES_obj) {
      Sign_XAdES_obj LvarObj = (Sign_XAdES_obj) LvarSign_Obj;
      LvarObj.pSignature = new SignatureValue(LvarX509.getSignatureAlgorithm(), LvarSignValueDoc);
      return LvarObj;
    }
    else
      throw new Exception("SIG_OBJ solo puede ser XAdES o PAdES: "+LvarSign_Obj.getClass().getName());
  }

  /**
   * Used by step 3 with the in-memory object and by step 32 with a deserialized one; sign_2 builds
   * the final document, which is returned zipped under a key matching its type.
   */
  private static String sbPASO_32 (String pPASO, Object pSign_Obj) throws Exception {
    if (pSign_Obj instanceof Sign_PAdES_obj) {
      Sign_PAdES_obj LvarObj = (Sign_PAdES_obj) pSign_Obj;
      byte[] LvarPDF = DSSUtils.toByteArray( Sign_PAdES.sign_2(LvarObj));
      String LvarPDF_Z64 = Criptografia.zipCompress(LvarPDF);
      return "{ "
                + "\"Resultado\": \"OK\",  "+ 
                "\"TipoDoc\": \"PDF\", " +
                "\"PDF_ZIP64\": \""+ LvarPDF_Z64 +"\" "
              + "}";
    }
    else
    if (pSign_Obj instanceof Sign_XAdES_obj) {
      Sign_XAdES_obj LvarObj = (Sign_XAdES_obj) pSign_Obj;
      String LvarXML = Sign_XAdES.sign_2(LvarObj);
      String LvarXML_Z64 = Criptografia.zipCompress(LvarXML);
      return "{ "
                + "\"Resultado\": \"OK\", "+ 
                "\"TipoDoc\": \"XML\", " +
                "\"XML_ZIP64\": \""+ LvarXML_Z64 +"\" "
              + "}";
    }
    else
      throw new Exception("SIG_OBJ solo puede ser XAdES o PAdES: "+pSign_Obj.getClass().getName());
  }
  
  /**
   * Reverses step 31's serialization: it unzips the bytes, then deserializes with
   * Sign_Serial.FILTRO set before readObject so the filter applies to the whole stream; sbPASO_32
   * then rejects any type other than the two Sign_*_obj classes.
   */
  public static Object zipUnCompress(String pZIP_BASE64) throws Exception {
    byte[] LvarBytes = Criptografia.zipDecompressToByteArray( pZIP_BASE64);
    ByteArrayInputStream LvarBAIS = new ByteArrayInputStream(LvarBytes);
    ObjectInputStream LvarOIS = new ObjectInputStream(LvarBAIS);
    LvarOIS.setObjectInputFilter(Sign_Serial.FILTRO);
    Object LvarObj = LvarOIS.readObject();   
    LvarOIS.close();
    return LvarObj;
  }
}
