/*
 * Verifies digital signatures on PDF and XML documents with the DSS validation library and turns
 * the outcome into one result map per signature, then into JSON and plain text. Input reaches
 * verify_bytes from a local file through verify_file, or through fnVerifyWebfile, which decodes a
 * JWT whose claims carry either a compressed file or a link to download one. verify_bytes checks
 * certificates online against CRL and OCSP sources and a trusted source from CA_RAIZ_NACIONAL. It
 * grades each signature 1, 2 or 3 by walking the revocation, basic, timestamp, long-term and
 * archival conclusions of the detailed report. All maps share string keys such as Resultado_COD,
 * Resultado and ERRORES, and codes 0 and 4 mark unsigned input and read errors, which the JSON and
 * text writers print in a short form.
 */
package com.fd.firmaDigital;

import com.auth0.jwt.interfaces.Claim;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.jaxb.detailedreport.XmlName;
import eu.europa.esig.dss.jaxb.detailedreport.XmlSignature;
import eu.europa.esig.dss.jaxb.detailedreport.XmlValidationProcessTimestamps;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.DetailedReport;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.validation.reports.SimpleReport;
import eu.europa.esig.dss.validation.reports.wrapper.SignatureWrapper;
import eu.europa.esig.dss.validation.reports.wrapper.TimestampWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Sign_verify {

	private Date PvarNOW = new Date();
	private static final Logger             LOGGER      = Logger.getLogger("com.soin.firmaDigital.Sign");

	/**
	 * Takes the JWT string as the first argument and prints the JSON that fnVerifyWebfile returns;
	 * with no argument, arg[0] throws before any work is done.
	 */
	public static void main(String[] arg) throws IOException {

		 String input = arg[0];
         System.out.println(fnVerifyWebfile(input));
		
	}

	/**
	 * Reads a local file and verifies it as XML or PDF. Any failure, including an unsupported
	 * MimeType, becomes a single map with Resultado_COD "4" and a message naming the step in
	 * LvarPaso that was running. On success, Archivo is added only to the first map, which is the
	 * only place fnResultadoEnJSON looks for it.
	 */
	public static HashMap[] verify_file(String pFileSrc, MimeType pType) {
		
		String LvarArchivo = "";
		HashMap[] LvarResultado;
		// Updated before each step so the catch block can report which step threw.
		String LvarPaso = "";
		try {
			LvarPaso = "Obtener Path";
			File path = new File(pFileSrc);
			LvarArchivo = path.getName();
			if(pType.equals(MimeType.XML)) {
				LvarPaso = "Leer Archivo XML a verificar";
				byte[] LvarSrcXML = fnReadAllBytes(path.getAbsolutePath()); // los bytes firmados, sin recodificar
				LvarPaso = "Verificar Firma de XML";
				LvarResultado = verify_bytes(LvarSrcXML, pType);
			}else if(pType.equals(MimeType.PDF)) {
				LvarPaso = "Leer Archivo PDF a verificar";
				byte[] LvarSrcPDF = fnReadAllBytes(path.getAbsolutePath());
				LvarPaso = "Verificar Firma de PDF";
				LvarResultado = verify_bytes(LvarSrcPDF, pType);
			}else {
				throw new Exception("Sólo se ha implementado verificar firma de XML y PDF");
			}
		}catch (Exception e){
			LvarResultado = new HashMap[1];
			LvarResultado[0] = new HashMap<String, String>();
			LvarResultado[0].put( "Archivo" , LvarArchivo);
			LvarResultado[0].put("FirmadoPor", "N/A");
			LvarResultado[0].put("Resultado", "ERROR al "+LvarPaso+": "+e.toString());
			LvarResultado[0].put("Resultado_COD", "4");
			return LvarResultado;
		}
		
		LvarPaso = "Generar Resultado";
		// verify_bytes always returns at least one map, so index 0 exists here.
		LvarResultado[0].put( "Archivo" , LvarArchivo);
		return LvarResultado;
		
	}
	
    /**
     * Reads the whole file into one array; the length is cast to int, so the file must fit in an
     * int-sized array.
     */
    private static byte[] fnReadAllBytes(String path) throws Exception
    {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] b = new byte[(int)f.length()];
            f.readFully(b);
            return b;
        }
    }
    
	/**
	 * Validates the signatures in pBytes and returns one map per signature, or a single map with
	 * Resultado_COD "0" when none are found. Certificate checks go out to the network through the
	 * CRL and OCSP sources, so results can depend on those services being reachable. Codes: 1
	 * valid, 2 indeterminate, 3 failed; a stage only runs while the code is still 1, so the first
	 * problem found decides the grade.
	 */
	public static HashMap[] verify_bytes(byte[] pBytes, MimeType pType) throws Exception {
		
		 DSSDocument LvarSignedDocument = new InMemoryDocument(pBytes);
         LvarSignedDocument.setMimeType(pType);
         
         CertificateVerifier LvarVerifier      = new CommonCertificateVerifier();

         SignedDocumentValidator LvarValidator = SignedDocumentValidator.fromDocument(LvarSignedDocument);
         LvarVerifier.setDataLoader(new CommonsDataLoader());
         // One loader is shared by the CRL and OCSP sources; the verifier gets its own separate
         // loader above.
         final CommonsDataLoader commonsHttpDataLoader = new CommonsDataLoader();
         OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
         onlineCRLSource.setDataLoader(commonsHttpDataLoader);
         LvarVerifier.setCrlSource(onlineCRLSource);

         OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
         onlineOCSPSource.setDataLoader(commonsHttpDataLoader);
         LvarVerifier.setOcspSource(onlineOCSPSource);

         LvarVerifier.setTrustedCertSource(CA_RAIZ_NACIONAL.getTrustedSource());
         LvarValidator.setCertificateVerifier(LvarVerifier);
         Reports LvarReporte = LvarValidator.validateDocument();
         SimpleReport LvarSRep = LvarReporte.getSimpleReport();
         DetailedReport LvarDRep = LvarReporte.getDetailedReport();
         HashMap[] LvarFirmas;
         
         if ( LvarSRep.getSignaturesCount() == 0 ) {
        	 
        	 HashMap LvarResultado = new HashMap();
        	 LvarFirmas = new HashMap[1];
        	 LvarResultado.put( "FirmadoPor" ,  "N/A");
             LvarResultado.put( "Resultado"  , "NO HA SIDO FIRMADO");
			 LvarResultado.put( "Resultado_COD"  , "0");
			 LvarFirmas[0] = LvarResultado;

         } else {
        	 
			 	// Maps each signature ID to its signing certificate ID, because the detailed
			 	// report loop below knows only the signature ID and needs the certificate to look
			 	// up its DN.
			 	HashMap Lvar509s = new HashMap();

			    Object[] LvarAll_Sig = LvarReporte.getDiagnosticData().getAllSignatures().toArray();
				 
				for (int i = 0; i < LvarAll_Sig.length; i++) {
					
					String Lvar509_ID = ((SignatureWrapper) LvarAll_Sig[i]).getSigningCertificateId();
					String LvarSignatureID = ((SignatureWrapper) LvarAll_Sig[i]).getId();
					Lvar509s.put(LvarSignatureID, Lvar509_ID);
				} 

				// Sized by the simple report's count, while f advances once per detailed-report
				// signature, so the two counts must agree.
				LvarFirmas = new HashMap[LvarSRep.getSignaturesCount()];
				
				int f = 0;
				for (int i = 0; i < LvarDRep.getJAXBModel().getSignatures().size(); i++) {
					
					XmlSignature LvarDRepSignature = LvarDRep.getJAXBModel().getSignatures().get(i);
					String LvarSignatureID = LvarDRepSignature.getId();
					String Lvar509_ID = (String) Lvar509s.get(LvarSignatureID);

					HashMap LvarResultado = new HashMap();
				    LvarResultado.put("FirmadoPor", LvarSRep.getSignedBy(LvarSignatureID));
				    // Pulls the subject serial number out of the signing certificate's DN; an
				    // empty string is stored when the DN has none.
				    String LvarCed = fnGetSubjectSN(LvarReporte.getDiagnosticData().getCertificateDN(Lvar509_ID));
					LvarResultado.put("SubjectSN", LvarCed);
					LvarResultado.put("Formato", LvarSRep.getSignatureFormat(LvarSignatureID));
					// Local to each signature and reused below to format timestamp production
					// times the same way.
					SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					LvarResultado.put("Fecha", DATE_FORMAT.format(LvarSRep.getSigningTime(LvarSignatureID)));

					int LvarRes = 1; // 1=VALID, 2=INDETERMINATE, 3=FAILED
					Vector<String> LvarErrores = new Vector<String>();
					
					// A non-empty reason marks the signature FAILED and skips the basic checks;
					// since every later stage needs code 1, no timestamp or long-term data is
					// recorded for it.
					String LvarRevocado = LvarReporte.getDiagnosticData().getCertificateRevocationReason(LvarSignatureID);

					if (LvarRevocado.length() > 0) {
						LvarRes = 3;
						LvarErrores.add("REVOKED: " + LvarRevocado);
					}else {
						
						// Any indication whose name contains PASSED counts as valid; INDETERMINATE
						// maps to 2 and every other indication to 3, with its sub-indication kept
						// as an error text.
						if (LvarDRepSignature.getValidationProcessBasicSignatures()
								 .getConclusion().getIndication().name().contains("PASSED")) {
							LvarRes = 1;
						} else if (LvarDRepSignature.getValidationProcessBasicSignatures()
								.getConclusion().getIndication().name().equals("INDETERMINATE")) {
							LvarRes = 2;
							LvarErrores.add("BasicSignatures: INDETERMINATE - " + LvarDRepSignature
									.getValidationProcessBasicSignatures().getConclusion().getSubIndication().name());
						} else {
							LvarRes = 3;
							LvarErrores.add("BasicSignatures: FAILED - " + LvarDRepSignature
									.getValidationProcessBasicSignatures().getConclusion().getSubIndication().name());
						}
						
						// Errors of the basic conclusion are collected whatever the indication
						// was.
						for (int e = 0; e < LvarDRepSignature.getValidationProcessBasicSignatures().getConclusion()
								.getErrors().size(); e++) {
							LvarErrores.add(LvarDRepSignature.getValidationProcessBasicSignatures().getConclusion()
									.getErrors().get(e).getValue());
						}
					}

					// Set only by a passing SIGNATURE_TIMESTAMP; other timestamp kinds do not
					// count toward the timestamp requirement.
					boolean LvarExisteTS = false;
					if (LvarRes == 1) { //SI HASTA AHORA ESTA BIEN, VERIFICAR TIMESTAMPS
						
						if (LvarDRepSignature.getValidationProcessTimestamps() != null
								&& LvarDRepSignature.getValidationProcessTimestamps().size() > 0) {

							// Index ts is used both in the detailed report's timestamp list and in
							// the diagnostic data's timestamp list for this signature, so both
							// lists must be in the same order.
							for (int ts = 0; ts < LvarDRepSignature.getValidationProcessTimestamps().size() ; ts++) {
								
								// Timestamps of any other type are stored under FechaOtra, which
								// neither output writer reads.
								String LvarTipoFecha = "FechaOtra";
								if (LvarDRepSignature.getValidationProcessTimestamps().get(ts).getType().equals("SIGNATURE_TIMESTAMP")) {
									LvarTipoFecha = "FechaTSA";
								} else if (LvarDRepSignature.getValidationProcessTimestamps().get(ts).getType().equals("ARCHIVE_TIMESTAMP")) {
									LvarTipoFecha = "FechaTSA_ARCH";
								} else if (LvarDRepSignature.getValidationProcessTimestamps().get(ts).getType().equals("VALIDATION_DATA_TIMESTAMP")) {
									LvarTipoFecha = "FechaTSA_DATA";
								}
								
								// Several timestamps of one type are joined with commas in the
								// same key; the first one finds null and starts from an empty
								// string.
								String LvarTS_Fechas = (String) LvarResultado.get(LvarTipoFecha);
								if (LvarTS_Fechas == null) {
									LvarTS_Fechas = "";
								} else {
									LvarTS_Fechas = LvarTS_Fechas + ",";
								}

								String LvarTS_CNs = (String) LvarResultado.get(LvarTipoFecha + "_CN");
								if (LvarTS_CNs == null) {
									LvarTS_CNs = "";
								} else {
									LvarTS_CNs = LvarTS_CNs + ",";
								}
								
								if (LvarDRepSignature.getValidationProcessTimestamps().get(ts).getConclusion().getIndication().name()
										.contains("PASSED")) {

									Date LvarTS = new Date(LvarReporte.getDiagnosticData().getTimestampList(LvarSignatureID).get(ts).getProductionTime().getTime());
									if (LvarTipoFecha.equals("FechaTSA")) {
										LvarExisteTS = true;
										// Signature timestamps keep the full date and time; other
										// kinds keep only the first 10 characters, the yyyy-MM-dd
										// part of the pattern.
										LvarTS_Fechas = LvarTS_Fechas + DATE_FORMAT.format(LvarTS);
									} else {
										LvarTS_Fechas = LvarTS_Fechas + DATE_FORMAT.format(LvarTS).substring(0, 10);
									}

									LvarTS_CNs = LvarTS_CNs + LvarReporte.getDiagnosticData().getUsedCertificateById(
											LvarReporte.getDiagnosticData().getTimestampList(LvarSignatureID).get(ts).getSigningCertificateId()).getCommonName();

									LvarResultado.put(LvarTipoFecha, LvarTS_Fechas);
									LvarResultado.put(LvarTipoFecha + "_CN", LvarTS_CNs);

								} else if (LvarDRepSignature.getValidationProcessTimestamps().get(ts).getConclusion()
										.getIndication().name().equals("INDETERMINATE")) {
									LvarRes = 2;
									LvarErrores.add("Timestamps: INDETERMINATE - " + LvarDRepSignature.
											getValidationProcessTimestamps().get(ts).getConclusion().getSubIndication().name());

									// A timestamp that did not pass leaves "N/A" in both the date
									// list and its _CN key, replacing any common names gathered so
									// far.
									LvarResultado.put(LvarTipoFecha, LvarTS_Fechas + "N/A");
									LvarResultado.put(LvarTipoFecha + "_CN", "N/A");
								} else {
									LvarRes = 3;
									LvarErrores.add("Timestamps: FAILED - " + LvarDRepSignature
											.getValidationProcessTimestamps().get(ts).getConclusion().getSubIndication().name());

									LvarResultado.put(LvarTipoFecha, LvarTS_Fechas + "N/A");
									LvarResultado.put(LvarTipoFecha + "_CN", "N/A");
								}

								for (int e = 0; e < LvarDRepSignature.getValidationProcessTimestamps().get(ts)
										.getConclusion().getErrors().size(); e++) {
									LvarErrores.add(LvarDRepSignature.getValidationProcessTimestamps().get(ts)
											         .getConclusion().getErrors().get(e).getValue());
								}
							}
						}

						// With no passing signature timestamp the signature is at best
						// INDETERMINATE; a code already at 3 stays 3.
						if (!LvarExisteTS) {
							if (LvarRes < 2) {
								LvarRes = 2;
							}

							LvarErrores.add("Timestamps: No contiene Sello de Tiempo");
						}
					}

					if (LvarRes == 1) { //SI HASTA AHORA ESTA BIEN, VERIFICAR DATOS LARGO PLAZO
						
						// Missing long-term validation data downgrades to 2, and INDETERMINATE
						// does the same; any other indication without PASSED in its name is a
						// failure.
						if (LvarDRepSignature.getValidationProcessLongTermData() == null) {
							if (LvarRes < 2) {
								LvarRes = 2;
							}
							LvarErrores.add("LongTermData: No contiene Datos de Largo Plazo");
						} else if (LvarDRepSignature.getValidationProcessLongTermData().getConclusion().getIndication()
								.name().equals("INDETERMINATE")) {
							if (LvarRes < 2) {
								LvarRes = 2;
							}
							LvarErrores.add("LongTermData: INDETERMINATE - " + LvarDRepSignature
									.getValidationProcessLongTermData().getConclusion().getSubIndication().name());
						} else if (!LvarDRepSignature.getValidationProcessLongTermData().getConclusion().getIndication()
								.name().contains("PASSED")) {
							LvarRes = 3;
							LvarErrores.add("LongTermData: FAILED - " + LvarDRepSignature
									.getValidationProcessLongTermData().getConclusion().getSubIndication().name());
						}
						
						if (LvarDRepSignature.getValidationProcessLongTermData() != null) {
							for (int e = 0; e < LvarDRepSignature.getValidationProcessLongTermData().getConclusion()
									.getErrors().size(); e++) {
								LvarErrores.add(LvarDRepSignature.getValidationProcessLongTermData().getConclusion()
										.getErrors().get(e).getValue());
							}
						}
					}

					if (LvarRes == 1) { //SI HASTA AHORA ESTA BIEN, VERIFICAR ARCHIVADO A LARGO PLAZO
						
						// Archival data is optional: its absence changes nothing, and only an
						// indication containing FAILED raises the code to 3, while its errors are
						// listed in all cases.
						if (LvarDRepSignature.getValidationProcessArchivalData() != null) {
							if (LvarDRepSignature.getValidationProcessArchivalData().getConclusion().getIndication()
									.name().contains("FAILED")) {
								LvarRes = 3;
							}
							for (int e = 0; e < LvarDRepSignature.getValidationProcessArchivalData().getConclusion()
									.getErrors().size(); e++) {
								LvarErrores.add("ArchivalData: "
										+ LvarDRepSignature.getValidationProcessArchivalData().getConclusion()
												.getErrors().get(e).getValue());
							}
						}
					}

					String LvarFto = LvarSRep.getSignatureFormat(LvarSignatureID);
					// Formats ending in -XL, -LT, -A or -LTA are taken as carrying long-term data;
					// any other format gets an explanatory error line.
					if (!(LvarFto.endsWith("-XL") || LvarFto.endsWith("-LT") || LvarFto.endsWith("-A") || LvarFto.endsWith("-LTA"))) {
						if (LvarRes < 1) {
							LvarRes = 1;
						}
						LvarErrores.add("LongTermData: Formato " + LvarFto + " no contiene Datos de Largo Plazo");
					}

					// Stored as an Integer, unlike the String "0" and "4" codes; equals("0") and
					// equals("4") in the writers are therefore false for these maps, so they
					// always get the full output.
					LvarResultado.put("Resultado_COD", LvarRes);
					if (LvarRes == 1) {
						LvarResultado.put("Resultado", "FIRMA LEGAL EN CR");
					} else if (LvarRes == 2) {
						LvarResultado.put("Resultado", "FIRMA INCOMPLETA (NO ES LEGAL EN CR)");
					} else {
						LvarResultado.put("Resultado", "FIRMA INCORRECTA");
					}

					// Stored as a String array, which both writers cast back; a signature with no
					// problems gets an empty array.
					LvarResultado.put("ERRORES", LvarErrores.toArray(new String[LvarErrores.size()]));

					LvarFirmas[f] = LvarResultado;
					f++;
				}

         }
         
         return LvarFirmas;

	}
	
	/**
	 * Builds the JSON by string concatenation, quoting every value with JSONObject.quote. Maps
	 * whose Resultado_COD is the String "0" or "4" print only FirmadoPor, Resultado and the code,
	 * and the rest print every date, common name, format and error field. The plain-text rendering
	 * from fnResultadoEnTexto is appended under Texto.
	 */
	public static String fnResultadoEnJSON(HashMap[] pFirmas) {
		
		String LvarResultado = "{";
		// Archivo is read from the first map only, and only when verify_file put it there; maps
		// from fnVerifyWebfile have none, so the key is left out.
		if (pFirmas.length > 0 && pFirmas[0].containsKey("Archivo")) { 
			LvarResultado += "\"Archivo\": " + JSONObject.quote(String.valueOf(pFirmas[0].get("Archivo"))) + ", ";
		}
		LvarResultado += "\"Firmas\": [";
		for (int f = 0; f < pFirmas.length; f++) {
			LvarResultado += "{";
			HashMap LvarRes = pFirmas[f];
			// Each map must have a Resultado_COD, or this comparison throws a
			// NullPointerException.
			if (LvarRes.get("Resultado_COD").equals("0") || LvarRes.get("Resultado_COD").equals("4")) {
				LvarResultado += "\"FirmadoPor\": " + JSONObject.quote(String.valueOf(LvarRes.get("FirmadoPor"))) + ", ";
				LvarResultado += "\"Resultado\": " + JSONObject.quote(String.valueOf(LvarRes.get("Resultado"))) + ", ";
				LvarResultado += "\"Resultado_COD\": " + JSONObject.quote(String.valueOf(LvarRes.get("Resultado_COD")));
			}else {
				LvarResultado += "\"FirmadoPor\": " + JSONObject.quote(String.valueOf(LvarRes.get("FirmadoPor"))) + ", ";
				LvarResultado += "\"SubjectSN\": " + JSONObject.quote(String.valueOf(LvarRes.get("SubjectSN"))) + ", ";
				LvarResultado += "\"Resultado\": " + JSONObject.quote(String.valueOf(LvarRes.get("Resultado"))) + ", ";
				LvarResultado += "\"Resultado_COD\": " + JSONObject.quote(String.valueOf(LvarRes.get("Resultado_COD"))) + ", ";
				LvarResultado += "\"Fecha\": " + JSONObject.quote(String.valueOf(LvarRes.get("Fecha"))) + ", ";
				// Keys that were never set print as the quoted text "null", since String.valueOf
				// turns a missing value into that word.
				LvarResultado += "\"FechaTSA\": " + JSONObject.quote(String.valueOf(LvarRes.get("FechaTSA"))) + ", ";
				LvarResultado += "\"FechaTSA_CN\": " + JSONObject.quote(String.valueOf(LvarRes.get("FechaTSA_CN"))) + ", ";
				LvarResultado += "\"FechaTSA_ARCH\": " + JSONObject.quote(String.valueOf(LvarRes.get("FechaTSA_ARCH"))) + ", ";
				LvarResultado += "\"FechaTSA_ARCH_CN\": " + JSONObject.quote(String.valueOf(LvarRes.get("FechaTSA_ARCH_CN"))) + ", ";
				LvarResultado += "\"FechaTSA_DATA\": " + JSONObject.quote(String.valueOf(LvarRes.get("FechaTSA_DATA"))) + ", ";
				LvarResultado += "\"FechaTSA_DATA_CN\": " + JSONObject.quote(String.valueOf(LvarRes.get("FechaTSA_DATA_CN"))) + ", ";
				LvarResultado += "\"Formato\": " + JSONObject.quote(String.valueOf(LvarRes.get("Formato"))) + ", ";
				// Assumes ERRORES is present for every full-form map, as verify_bytes always sets
				// it.
				String[] LvarErrores = (String[]) LvarRes.get("ERRORES");
				LvarResultado += "\"Errores\": [";
				for (int e = 0; e < LvarErrores.length; e++) {
					LvarResultado += JSONObject.quote(LvarErrores[e]);
					if (e < LvarErrores.length - 1)
						LvarResultado += ", ";
				}
				LvarResultado += "]";	
			}
			LvarResultado += "}";
			if (f < pFirmas.length - 1)
				LvarResultado += ", ";
		}
		
		LvarResultado += "], \"Texto\": " + JSONObject.quote(fnResultadoEnTexto(pFirmas)) + "}";
		
		return LvarResultado;

	}

	/**
	 * Renders each map as indented lines: the file name when present, then either just the result
	 * for codes "0" and "4", or the signer, dates, result, format and error list.
	 */
	public static String fnResultadoEnTexto(HashMap[] pFirmas) {
		
		String LvarResultado = "";
		
		for (int f = 0; f < pFirmas.length; f++) {
			
			HashMap LvarRes = pFirmas[f];
			
			if (LvarRes.containsKey("Archivo")) {
				LvarResultado += ("-  " + LvarRes.get("Archivo")+"\n");
			}
			
			if (LvarRes.get("Resultado_COD").equals("0") || LvarRes.get("Resultado_COD").equals("4")) {
				
				LvarResultado += ("       Resultado: " + LvarRes.get("Resultado")+"\n");
			
			} else {

				LvarResultado += ("   Firmado por: " + LvarRes.get("FirmadoPor"));
				LvarResultado += (", "+ LvarRes.get("SubjectSN")+"\n");

				String LvarFechaTSA = (String) LvarRes.get("FechaTSA");
				// "N/A" has 3 characters, so a signature timestamp that failed is not shown as a
				// certain date, and the signing time is printed as a presumed date instead.
				if (LvarFechaTSA != null && LvarFechaTSA.length()>=4 ){
					LvarResultado += ("       Fecha Cierta: " + LvarFechaTSA + " (" + LvarRes.get("FechaTSA_CN") + ")");
				} else {
					LvarResultado += ("       Fecha Presumible: " + LvarRes.get("Fecha"));
				}	
				
				String LvarFechaDATA = (String) LvarRes.get("FechaTSA_DATA");
				// Same threshold as above written as greater than 3: only real dates, not a lone
				// "N/A", are printed for validation-data and archive timestamps.
				if (LvarFechaDATA != null && LvarFechaDATA.length()>3 ){
					LvarResultado += (", Datos Validados: " + LvarFechaDATA + " (" + LvarRes.get("FechaTSA_DATA_CN") + ")");
				} 	
				
				String LvarFechaARCH = (String) LvarRes.get("FechaTSA_ARCH");
				if (LvarFechaARCH != null && LvarFechaARCH.length()>3 ){
					LvarResultado += (", Firma Revalidada: " + LvarFechaARCH + " (" + LvarRes.get("FechaTSA_ARCH_CN") + ")");
				} 

				LvarResultado += "\n";

				LvarResultado += ("       Resultado: " + LvarRes.get("Resultado"));
				LvarResultado += ("   (Formato: " + LvarRes.get("Formato") + ")\n");

				String[] LvarErrores = (String[]) LvarRes.get("ERRORES");
				if (LvarErrores != null) {
					for (int e = 0; e < LvarErrores.length; e++) {
						// The ERRORES heading is written only before the first entry, so an empty
						// array prints nothing.
						if (e == 0)
							LvarResultado += ("       ERRORES:\n"); 
						LvarResultado += "           " + LvarErrores[e] + "\n";
					}

				}
			}

		}
		return LvarResultado;
	}

	private static String fnGetSubjectSN(String subjectDN) {
		
		String[] LvarSubjectDN = subjectDN.split(",");
		for (int i = 0; i < LvarSubjectDN.length; i++) {
			String[] LvarElem = LvarSubjectDN[i].split("=");
			
			if(LvarElem[0].equals("SERIALNUMBER")) {
				return LvarElem[1];
			}else {
				String LvarResultado = "";
				if(LvarElem[0].equals("2.5.4.5")) {
					// hex-encoded DER value: skip "#" plus tag and length bytes
					if(LvarElem[1].substring(0,1).equals("#")) {
						// Starts at index 5 to skip the "#" and the two hex bytes of DER tag and
						// length, then turns each following hex pair into one character; for
						// example "#1303414243" yields "ABC". This expects a single-byte length.
						for (int j = 5; j < LvarElem[1].length(); j = j+2) {
							int LvarChar = Integer.parseInt(LvarElem[1].substring(j, j+2), 16);
							LvarResultado = LvarResultado + (char)LvarChar;
						}
						return LvarResultado;
					}else{
						return LvarElem[1];
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Decodes the JWT with Criptografia.decodeJWT, gets the document bytes from the file claim or
	 * by downloading routeLink, and verifies them as PDF when tipo is "PDF" and as XML for any
	 * other value. On any exception it returns the JSON message set by the last step reached, so a
	 * failure during decoding returns the decoding error and any later failure returns the
	 * invalid-format message.
	 */
	public static String fnVerifyWebfile( String LvarArgs) throws IOException{
		String LvarMensajeError = "";
		// A marker moved forward as steps complete and sent with the error report, so the report
		// shows how far the method got.
		String Linea = "478";
		try {
		LvarMensajeError = "{\"Error\":\"Error al desencrytar el JWT del data.\"}";	 
		Map<String, Claim> DecodeData = Criptografia.decodeJWT(LvarArgs,true);	
		LvarMensajeError = "{\"ERROR\":\"El formato del JWT es invalido, faltan parametros.\"}";
		byte[] LvarFile = null;				
		// Without a file claim both routeLink and cdnToken must be present; a missing one makes
		// asString throw on null and ends in the format error.
		if(DecodeData.get("file") == null) {
			String routeLink = DecodeData.get("routeLink").asString();
			String cdnToken = DecodeData.get("cdnToken").asString();

			Linea = "491";
			// The link is URL-decoded before use, so the claim may carry it percent-encoded.
			URL url = new URL(URLDecoder.decode(routeLink, StandardCharsets.UTF_8.name()));
			HttpURLConnection LvarConn = (HttpURLConnection) url.openConnection();								
			Linea = "495";
			LvarConn.setRequestProperty("cdn-token",cdnToken);
			LvarConn.setRequestProperty("OriginURL","https://origin-host.example");
			LvarConn.setRequestMethod("GET");
			LvarConn.connect();
			Linea = "500";
			InputStream in = new BufferedInputStream(LvarConn.getInputStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[128*1024];
			int n = 0;
			// Copies the whole response into memory in 128 KiB chunks; an HTTP error status makes
			// getInputStream throw and ends in the catch block.
			while (-1 != (n = in.read(buf))) {
			    out.write(buf, 0, n);
			}
			out.close();
			in.close();                                                                    
			LvarFile = out.toByteArray();
		} else {
			Linea = "513";
			String fileString = DecodeData.get("file").asString();
			// An inline file claim is decompressed by Criptografia.zipDecompressToByteArray
			// instead of being downloaded.
			LvarFile = Criptografia.zipDecompressToByteArray(fileString);
		} 				
		Linea = "517";
		if (DecodeData.get("tipo").asString().equals("PDF")) {
			HashMap[] LvarResultados = verify_bytes(LvarFile, MimeType.PDF);
			Linea = "520";				
			return fnResultadoEnJSON(LvarResultados);
		}else{
			HashMap[] LvarResultados = verify_bytes(LvarFile, MimeType.XML);
			Linea = "525";	
			return fnResultadoEnJSON(LvarResultados);
		
		}
		
		}catch (Exception e) {
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));				
			// Sends the exception message, the full stack trace and the step marker through
			// Criptografia.doHttpPostSlack before the JSON error is returned.
			Criptografia.doHttpPostSlack("Error " + e.getMessage(),errors.toString(), Linea);			
			return LvarMensajeError;
		}	
}
}
