/*
 * Reads a signing certificate chain from a PKCS#11 smart card and extracts revocation URLs from
 * X.509 certificates. readData picks a native library path by operating system and builds a
 * SunPKCS11 provider, trying slot numbers from 0 upward until one works. It then registers the
 * provider, opens the card key store with the PIN, and returns the chain for the requested alias
 * after checking the first certificate's dates. The key store and chosen alias are kept in fields,
 * so getPrivateKey and getPrivateKey2 depend on state left by readData. logout unregisters the
 * provider and is called at the start of each read and on any failure inside it. The static
 * helpers parse the AIA and CRL distribution point extensions with Bouncy Castle and dump a
 * certificate to standard output.
 */
package com.fd.firmaDigital;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import sun.security.pkcs11.SunPKCS11;

/**
 * Holds one provider, one opened key store and one alias at a time, so an instance serves a single
 * card session and a new readData replaces the previous one.
 */
public class SmartCard {
	/**
	 * Alias of the chain last returned by getChainFromKeyStore; when no alias matches the
	 * requested name it ends as the last alias enumerated.
	 */
	private String alias = null;
	/**
	 * Key store opened by getKeyStoreFromCard; both private key getters read from it.
	 */
	private KeyStore ks = null;
	/**
	 * Provider currently registered with Security; logout resets it to null, and readData treats a
	 * null here after building as a provider failure.
	 */
	private Provider LvarPKCS11_Provider = null;
	private static final Logger LOGGER = Logger.getLogger("com.soin.firmaDigital.Autenticacion");
	
	private static final String DEFAULT_TYPE = KeyStore.getDefaultType();
	
	/**
	 * Returns the chain for pAlias, or null when the PIN is the cancel value "****". Any failure
	 * inside is rethrown as a new Exception whose text depends on the stage stored in LvarPaso,
	 * after the provider has been logged out.
	 */
	public X509Certificate[] readData(char[] pPin, String pAlias) throws Exception {
		X509Certificate[] LvarChain = null;
		KeyStore LvarKeyStore = null;	
	
		String LvarPKCS11_Config = "";
		byte[] LvarPKCS11_ConfigBytes = null;
		ByteArrayInputStream LvarPKCS11_ConfigStream = null;
		logout(); // un provider de una lectura anterior no queda registrado
		
		// Stage marker for the error messages: 1 while building the provider, 2 while opening the
		// key store, 3 while reading and checking the chain.
		int LvarPaso = 1;

		try {	
				//Configuracion PKCS11 segun el sistema operativo
				String sSistemaOperativo = System.getProperty("os.name");
				// Chooses the native PKCS#11 library: a fixed path on Windows and on macOS,
				// otherwise a library under the user's home directory.
				if (sSistemaOperativo.contains("Windows")) {
					LvarPKCS11_Config="name = SunPKCS11 library = c:\\windows\\system32\\asepkcs.dll";
				} else if (sSistemaOperativo.contains("Mac") || sSistemaOperativo.contains("Darwin")) {
					LvarPKCS11_Config="name = SunPKCS11 \nlibrary = /usr/local/lib/libASEP11.dylib";
				}else {
					LvarPKCS11_Config = "name = SunPKCS11 library = " + System.getProperty("user.home") +"/FirmaDigital/lib/libASEP11.so";
				}
				
				// The config is also wrapped in a stream because the Java 8 Windows path passes it
				// to a constructor that takes an InputStream.
				LvarPKCS11_ConfigBytes = LvarPKCS11_Config.getBytes();
				LvarPKCS11_ConfigStream = new ByteArrayInputStream(LvarPKCS11_ConfigBytes);
				
				String LvarPKCS11_Config2 = "--" + LvarPKCS11_Config;
				ByteArrayInputStream LvarPKCS11_ConfigStream2 = LvarPKCS11_ConfigStream;
			
				// Final copies are needed because the anonymous PrivilegedAction below captures
				// them.
				final String LvarJavaVer = System.getProperty("java.version");
				final String finalLvarPKCS11_Config = LvarPKCS11_Config;
				
				//Cancelar el proceso de recibo
				if (String.valueOf(pPin).equals("****")){
					logout();
					return null;
				}
				
				LOGGER.log(Level.INFO, LvarJavaVer);
				
				//Java 1.8
				if (LvarJavaVer.startsWith("1.8.")) {
					LvarPKCS11_Provider = AccessController.doPrivileged(new PrivilegedAction<Provider>() {
						public Provider run() throws Error {
							try {
								// On Windows a single attempt is made and no slot line is appended
								// to the config.
								if (sSistemaOperativo.contains("Windows")) {
									Class<?> LvarClassInst = Class.forName("sun.security.pkcs11.SunPKCS11");
									Object[] LvarConstVals = { LvarPKCS11_ConfigStream2 };
									Class<?>[] LvarConstDef = { InputStream.class };
									Constructor<?> LvarConstInst = LvarClassInst.getConstructor(LvarConstDef);
									final Provider LvarProvider = (Provider) LvarConstInst.newInstance(LvarConstVals);
									return LvarProvider;
								} else {
									Boolean NoCreateInstance = true;
									Integer slot = 0;
									String new_LvarPKCS11_Config = "";
									byte[] finalLvarPKCS11_ConfigBytes = null;
									ByteArrayInputStream finalLvarPKCS11_ConfigStream = null;
									SunPKCS11 LvarSmartCard = null;
									
									// Tries slot 0, 1, 2 and so on: each attempt appends "\nslot=
									// N" to the config, and a constructor failure moves to the
									// next number. After slot 999 fails the counter reaches 1000
									// and null is returned, so at most 1000 slots are tried.
									while (NoCreateInstance){
										try {
											new_LvarPKCS11_Config=finalLvarPKCS11_Config+ "\nslot= " + slot.toString();
											LOGGER.log(Level.INFO,"ruta usada "+new_LvarPKCS11_Config);
											finalLvarPKCS11_ConfigBytes = new_LvarPKCS11_Config.getBytes();
											finalLvarPKCS11_ConfigStream = new ByteArrayInputStream(finalLvarPKCS11_ConfigBytes);

											LOGGER.log(Level.INFO,"slot usado "+slot.toString());
											LvarSmartCard = (SunPKCS11) Class.forName("sun.security.pkcs11.SunPKCS11").getConstructor(InputStream.class).newInstance(finalLvarPKCS11_ConfigStream);
											if(LvarSmartCard == null) LOGGER.log(Level.INFO,"LvarSmartCard null");
											NoCreateInstance = false;
											return LvarSmartCard;

										} catch (Exception e) {
											LOGGER.log(Level.SEVERE, e.getMessage());
											slot=slot+1;
											if (slot == 1000){
												e.printStackTrace();
												NoCreateInstance = false;
												return null;
											}
										}
									}
									return null;
									
								}
							} catch (ClassNotFoundException e) {
								// Each reflective failure is logged and null is returned; readData
								// then throws the provider exception because the field stays null.
								LOGGER.log(Level.INFO,"Exception en LvarProvider, clase no conseguida");
								LOGGER.log(Level.SEVERE, e.getMessage());
								e.printStackTrace();
								new Error("");
								return null;
							} catch (SecurityException e) {
								LOGGER.log(Level.INFO,"Exception en LvarProvider, SecurityException");
								LOGGER.log(Level.SEVERE, e.getMessage());
								e.printStackTrace();
								new Error("");
								return null;
							} catch (InvocationTargetException e) {
								LOGGER.log(Level.INFO,"Exception en LvarProvider, InvocationTargetException");
								LOGGER.log(Level.SEVERE, e.getMessage());
								e.printStackTrace();
								new Error("");
								return null;
							} catch (IllegalAccessException | IllegalArgumentException 
									| InstantiationException | NoSuchMethodException e) {
								LOGGER.log(Level.INFO,"Exception en LvarProvider");
								LOGGER.log(Level.SEVERE, e.getMessage());
								e.printStackTrace();
								new Error("");
								return null;
							}
						}
					});
				//Otras versiones de Java
				}else{
					// Same slot scan as the Java 8 non-Windows path, but the config is passed
					// inline to configure with a leading "--", which SunPKCS11 reads as
					// configuration text rather than a file name. Here exhausting 1000 slots
					// throws instead of returning null.
					Provider 						sunPKCS11 = null;
					Boolean 							NoCreateInstance = true;
					Integer 							slot = 0;
					String 							new_LvarPKCS11_Config = "";
					byte[] 							finalLvarPKCS11_ConfigBytes   	  = null;
					ByteArrayInputStream 	finalLvarPKCS11_ConfigStream 		= null;
					
					// configure is invoked by reflection on this unconfigured instance and returns
					// the configured provider.
					SunPKCS11 pkcs = new SunPKCS11();
					Class<?> pkcsClass = Class.forName("sun.security.pkcs11.SunPKCS11");

					while (NoCreateInstance){
						try {
							new_LvarPKCS11_Config=finalLvarPKCS11_Config+ "\nslot= "+slot.toString();
							Provider LvarProvider = (Provider) pkcsClass.getMethod("configure", String.class).invoke(pkcs, "--" + new_LvarPKCS11_Config);
							
							// A null result still ends the loop; the unchanged null field is then
							// caught by the check after this branch.
							if(LvarProvider == null){
								LOGGER.log(Level.INFO,"LvarSmartCard null");
							}else{
								LvarPKCS11_Provider = LvarProvider;
							}
				
							NoCreateInstance = false;
							
						} catch (Exception e) {
							slot=slot+1;
							if (slot ==1000){
								e.printStackTrace();
								NoCreateInstance = false;
								throw(new Exception("SmartCard Exception. No se pudo Instanciar el Provider SunPKCS11"));
							}
						}
					}
				}
				
			// Covers both paths: a null from the privileged action or a null configure result.
			if (LvarPKCS11_Provider == null) {
				throw(new Exception("SmartCard Exception. No se pudo Instanciar el Provider SunPKCS11"));
			}
			// Registration is undone by logout, which removes the provider by name.
			Security.addProvider(LvarPKCS11_Provider);
				
			Security.getProviders();
				LvarPaso = 2;
				// Stage 2: a key store failure of any kind comes back from here as "PIN
				// incorrecto".
				LvarKeyStore = getKeyStoreFromCard(pPin, LvarPKCS11_Provider);
				
				//Cancelar el proceso de recibo
				if (String.valueOf(pPin).equals("****")){
					logout();
					return null;
				}
				
				LvarPaso = 3;
				// Stage 3: an alias that matches no entry still yields the chain of the last alias
				// enumerated.
				LvarChain = getChainFromKeyStore(LvarKeyStore, pAlias);
				Date hoy = new Date();
				// Only the first certificate's dates are checked against the current time; an
				// expired or not yet valid certificate throws here and gets the stage 3 message.
				LvarChain[0].checkValidity(hoy);
				
			
			return LvarChain;
			
		} catch (Exception ex) {
			// Logging out before rethrowing leaves no provider registered after a failed read.
			logout();
			LOGGER.log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
				
			// A null message at stage 1 is reported as a provider failure. The "PIN
			// incorrecto" text thrown by getKeyStoreFromCard is matched exactly here, so the two
			// strings must stay the same.
			if(ex.getMessage() == null && LvarPaso == 1){
				throw new Exception(
					"ERROR: SmartCard Exception. No se pudo Instanciar el Provider SunPKCS11");
			}else if("PIN incorrecto".equals(ex.getMessage())){
				throw new Exception("ERROR: PIN incorrecto");
			} else if (LvarPaso == 1) {
				throw new Exception(
						"ERROR: No se pudo inicializar la firma digital\n"+
						" - Confirme que el driver ya est\u00e9 instalado\n"+
						" - Revise que su dispositivo de lectura de la firma digital est\u00e9 bien conectado al puerto USB\n"+
						"   ("+ex.getMessage()+")"
					);
			} else if (LvarPaso == 2) {
				throw new Exception(
						"ERROR: No se pudo accesar la firma digital\n"+
						" - Revise que la tarjeta de su firma digital est\u00e9 bien colocada en el lector USB\n"+
						"   ("+ex.getMessage()+")"
					);
			} else {
				throw new Exception(
						"ERROR: No se pudo procesar la firma digital\n"+
						"   ("+ex.getMessage()+")"
					);
			}
		}
	}
	
	
	/**
	 * Logs out of the token, clears the provider and removes it from Security by name, then drops
	 * the field so a second call does nothing. Exceptions are logged, not thrown, so readData can
	 * call it from its error path.
	 */
	public void logout() {
			try {
				if (LvarPKCS11_Provider != null){
						((AuthProvider) LvarPKCS11_Provider).logout();
						LvarPKCS11_Provider.clear();
						Security.removeProvider(LvarPKCS11_Provider.getName());
						LvarPKCS11_Provider = null;
						LOGGER.log(Level.INFO,"Logout");
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, e.getMessage());
			}
	}

	/**
	 * Opens the PKCS11 key store through the given provider with the PIN as password protection
	 * and stores it in ks. Returns null for the cancel value "****" without changing ks.
	 */
	private KeyStore getKeyStoreFromCard(char[] pPIN,Provider LvarPKCS11_Provider) throws Exception {
		KeyStore LvarKeyStore = null;
		KeyStore.Builder builder = null;
		//Salida del PIN
		if (String.valueOf(pPIN).equals("****")){
			return(null);
		}
		if(LvarPKCS11_Provider == null){
			LOGGER.log(Level.INFO,"LvarPKCS11_Provider null");
		}

		if (!String.valueOf(pPIN).equals("****")){
			builder = KeyStore.Builder.newInstance("PKCS11", 
					LvarPKCS11_Provider, 
					new KeyStore.PasswordProtection(pPIN));
			
			// Any exception from getKeyStore, whatever its cause, is logged and turned into the
			// "PIN incorrecto" exception below, which readData matches by text.
			try{
				LvarKeyStore = builder.getKeyStore();
			} catch (Exception ex) {
				ex.printStackTrace();
				LOGGER.log(Level.INFO, "ingreso por error");
				LOGGER.log(Level.SEVERE, ex.getMessage());
				LvarKeyStore =null;
			}
		
			if(LvarKeyStore == null)
				throw(new Exception("PIN incorrecto"));
		}
		ks = LvarKeyStore;
		
		return LvarKeyStore;
	}

	
	/**
	 * Returns the chain of certificates
	 * @param ks KeyStore
	 * @param chainName 
	 * @return X509Certificate[] Certicates
	 * @throws Exception, KeyStoreException, CertificateException
	 */
	private X509Certificate[] getChainFromKeyStore(KeyStore ks,
			String chainName) throws Exception, KeyStoreException,
			CertificateException {

		
		// Walks the aliases, overwriting chain and this.alias on each one, and stops at an exact,
		// case-sensitive match. Example: aliases A, B, C with chainName "B" give B's chain; with
		// "X" they give C's. With no aliases the result is null and this.alias is left unchanged.
		Enumeration aliases = ks.aliases();
		X509Certificate[] chain = null;
		String alias = null;
		while (aliases.hasMoreElements()) {
			alias = (String) aliases.nextElement();
			chain = (X509Certificate[]) ks
					.getCertificateChain(alias);
			this.alias = alias;
			if (alias.equals(chainName)) {
				break;
			}
		}
		ks = null;
		return chain;

	}

	/**
	 * Returns private key if alias was found. Else returns null value
	 * @param pPIN char[] pin of password smartcard
	 * @return PrivateKey or null value
	 * @throws Exception
	 */
	public PrivateKey getPrivateKey(char[] pPIN) throws Exception {
		
		// Relies on ks and alias left by readData; KeyStore.getKey returns null when the alias
		// names no key entry.
		PrivateKey key = (PrivateKey) ks.getKey(this.alias, pPIN);
		
		return key;
	}
	
	public String getAlias() throws Exception{
		return this.alias;
	}
	
	/**
	 * The key usage scan sets haveKeyUsage, which the return value never reads. getKeyUsage()
	 * returns null when the certificate has no such extension, and the loop then does nothing.
	 */
	public PrivateKey getPrivateKey2(char[] pPIN) throws Exception {
			// Unlike getPrivateKey, this fetches the whole entry with the PIN as protection, and
			// the cast requires the alias to name a private key entry.
			X509Certificate LvarCer = (X509Certificate) ks.getCertificate(this.alias);
			boolean[] keyUsage = LvarCer.getKeyUsage();
			boolean haveKeyUsage = false;
			for(int i = 0; keyUsage != null && i < keyUsage.length; i++){
				if(keyUsage[i]){
					haveKeyUsage = true;
					break;				
				}
			}
				KeyStore.ProtectionParameter LvarProtecParam = new KeyStore.PasswordProtection(pPIN);
				KeyStore.PrivateKeyEntry LvarKeyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(this.alias, LvarProtecParam);
				return LvarKeyEntry.getPrivateKey();
	}
	
	/**
	 * Obtain URLs registred on client's digital signature.
	 * @param certificate
	 * @return LvarURLs, index 0 holds the OCSP url, index 1 the CA issuers url, index 2 the CRL urls
	 * @throws Exception
	 */
	
	public static String[] getUrls(final X509Certificate certificate) 
	throws Exception {

	  // A slot stays null when its access method is absent; index 2 may be null or empty, as
	  // getCRLurl returns.
	  String[] LvarURLs = new String[3];
		
	  // Authority Information Access
	  byte[] aiaExtensionDER = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");
	  
	  ASN1InputStream derObjectStream = null;
	  // Thrown before the try, so this message is not wrapped by the catch below.
	  if (aiaExtensionDER == null) 
	    throw new Exception("The certificate has no Authority information access");
	  
	  try {     
	    // The extension value is a DER OCTET STRING wrapping the encoded AccessDescription
	    // sequence, so it is read twice: once to unwrap the octets, once to parse the sequence.
	    ASN1InputStream octetStream = new ASN1InputStream(new ByteArrayInputStream(aiaExtensionDER));
	    DEROctetString derObjectString = (DEROctetString)octetStream.readObject();
	    octetStream.close();
	    derObjectStream = new ASN1InputStream(derObjectString.getOctets());
	    ASN1Sequence asn1Sequence = (ASN1Sequence)derObjectStream.readObject();
	    derObjectStream.close();
	    
	    AccessDescription accessDescription = null;
	    // Stops once both OCSP and CA issuers locations are set; until then a repeated method
	    // overwrites its slot. Example: OCSP, OCSP, caIssuers keeps the second OCSP location and
	    // breaks at caIssuers.
	    for (int i = 0; i < asn1Sequence.size(); i++) {
	    	
	      accessDescription=AccessDescription.getInstance((ASN1Sequence)asn1Sequence.getObjectAt(i));
	      if (accessDescription.getAccessMethod().toString().equalsIgnoreCase("1.3.6.1.5.5.7.48.1")){
	    	GeneralName gn = accessDescription.getAccessLocation();
	    	LvarURLs[0]= gn.getName().toString();
	    	if (LvarURLs[1]!=null) break;
	      } else if (accessDescription.getAccessMethod().toString().equalsIgnoreCase("1.3.6.1.5.5.7.48.2")){
		    	GeneralName gn = accessDescription.getAccessLocation();
		    	LvarURLs[1]= gn.getName().toString();
		    	if (LvarURLs[0]!=null) break;
	      }
	    }
	    if (LvarURLs==null) {
	    	throw new Exception("The certificate has AIA extension but no OCSP could be found");
	    }
	    // CRL URLs are filled in even when no AIA location matched.
	    LvarURLs[2]=getCRLurl(certificate);
	    return LvarURLs;
	  }catch (Exception exc) {
		// Any parse failure, including an ASN.1 object of an unexpected type in a cast, is
		// rethrown with the original exception text appended.
		throw new Exception("It was an error while getting extension in order to get the OCSP url.\n"+exc.toString());
	  }finally{
		  // Covers a failure between opening derObjectStream and its explicit close.
		  if (derObjectStream != null) {
				try {
					derObjectStream.close();
				} catch (IOException e) {
				}
		  }
	  }
	}
	
	public static String getCRLurl(X509Certificate certificate) 
	throws CertificateParsingException
	{
		// Collects every URI of every full-name distribution point, joined by commas. Example:
		// points with URIs a and b give "a,b"; an extension with no URI names gives an empty
		// string, and a missing or unreadable extension gives null.
		String LvarURLs="";
		 ASN1Primitive obj;
		 try {
			// CRL Distribution Points
			obj =  getExtensionValue(certificate, "2.5.29.31");
		 } catch (IOException e) {
			obj = null;
		 }
	   if(obj == null) {
	     return null;
	   }
	   CRLDistPoint dist = CRLDistPoint.getInstance(obj);
	   DistributionPoint[] dists = dist.getDistributionPoints();
	   for(DistributionPoint p : dists) {
	     DistributionPointName distributionPointName = p.getDistributionPoint();
	     // Type 0 is the full-name form; points named relative to the CRL issuer are skipped.
	     if(0 == distributionPointName.getType()) {
	       GeneralNames generalNames = (GeneralNames) distributionPointName.getName();
	       GeneralName[] names =  generalNames.getNames();
	       for(GeneralName name : names) {
	         if(name.getTagNo() == GeneralName.uniformResourceIdentifier) {
	           // The URI is an implicitly tagged IA5String, hence getInstance with explicit set to
	           // false.
	           DERIA5String derStr = DERIA5String.getInstance((ASN1TaggedObject)name.toASN1Primitive(), false);
	           if (LvarURLs.equals("")){
	        	   LvarURLs=derStr.getString();
	           }else{
		           LvarURLs+=","+derStr.getString();
	           }
	         }
	       }
	     } 
	   } 
	   return LvarURLs;
	}
	
	/**
	 * Returns null when the certificate lacks the extension; otherwise unwraps the OCTET STRING
	 * that getExtensionValue returns and parses its content as one ASN.1 object.
	 */
	private static ASN1Primitive getExtensionValue(X509Certificate certificate, String oid) 
	throws IOException 
	{
	  byte[] bytes = certificate.getExtensionValue(oid);
	  if (bytes == null)
	  {
	    return null;
	  }
	  ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
	  ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
	  aIn = new ASN1InputStream(new ByteArrayInputStream (octs.getOctets()));
	  return aIn.readObject();
	}
	
	/**
	 * Diagnostic dump to stdout. Each check is wrapped separately so that one failure does not
	 * hide the rest. getExtendedKeyUsage() returns null when the extension is missing, and the
	 * loop over it is then skipped.
	 */
	public static void sbPrintCert(String alias, X509Certificate cert) throws Exception{
		
		{// procesos, para Recuperar errores...
			System.out.println("====================================================================================");
			System.out.println(alias);
			System.out.println("====================================================================================");
			System.out.println();
			System.out.println();
			System.out.println("*** Procesos : Error ***");
			try  { System.out.print("checkValidity : ");					cert.checkValidity();											System.out.print("OK");	} catch (Exception e)  { System.out.print(e.toString());  } finally { System.out.println(); }
			// Date(25) is 25 milliseconds after the epoch, so for a real certificate this check
			// normally prints a not-yet-valid error.
			try  { System.out.print("checkValidity(pasado) : ");		Date pasado = new Date(25);	cert.checkValidity(pasado);				System.out.print("OK");	} catch (Exception e)  { System.out.print(e.toString());  } finally { System.out.println(); }
			// Verifies the certificate with its own public key, so OK appears only when it was
			// signed by that key.
			try  { System.out.print("verifiy(getPublicKey) : ");		cert.verify(cert.getPublicKey());											System.out.print("OK");	} catch (Exception e)  { System.out.print(e.toString());  } finally { System.out.println(); }
			try  { System.out.print("verifiy(getPublicKey,getIssuerX500Principal().getName()) : ");		cert.verify(cert.getPublicKey(),cert.getIssuerX500Principal().getName());		System.out.print("OK");	} catch (Exception e)  { System.out.print(e.toString());  } finally { System.out.println(); }
		}// procesos, para Recuperar errores...
		{//Información
			System.out.println("*** Informacion ***");
			System.out.println("getClass().getName():     "+ cert.getClass().getName());
			System.out.println("getBasicConstraints:      "+ cert.getBasicConstraints());
			System.out.println("getExtendedKeyUsage:");	if (cert.getExtendedKeyUsage() != null) for (String s:cert.getExtendedKeyUsage()) System.out.println("    "+s);
			System.out.println("getIssuerAlternativeNames:"+ cert.getIssuerAlternativeNames());
			System.out.println("getIssuerDN:              "+ cert.getIssuerDN());
			System.out.println("getIssuerUniqueID:        "+ java.util.Arrays.toString(cert.getIssuerUniqueID()));
			System.out.println("getIssuerX500Principal:   "+ cert.getIssuerX500Principal());
			System.out.println("getKeyUsage:              "+ java.util.Arrays.toString(cert.getKeyUsage()));
			System.out.println("getNotAfter:              "+ cert.getNotAfter());
			System.out.println("getNotBefore:             "+ cert.getNotBefore());
			System.out.println("getPublicKey:             "+ cert.getPublicKey());
			System.out.println("getSigAlgName:            "+ cert.getSigAlgName());
			System.out.println("getSerialNumber:          "+ cert.getSerialNumber());
			System.out.println("getSigAlgOID:             "+ cert.getSigAlgOID());
			System.out.println("getSubjectDN:             "+ cert.getSubjectDN());
			System.out.println("getSubjectUniqueID:       "+ java.util.Arrays.toString((cert.getSubjectUniqueID())));
			System.out.println("getSubjectX500Principal:  "+ cert.getSubjectX500Principal());
			System.out.println("getType:                  "+ cert.getType());
			System.out.println("getVersion:               "+ cert.getVersion());
			System.out.println("hasUnsupportedCriticalExtension: "+ cert.hasUnsupportedCriticalExtension());
			System.out.println("hashCode:                 "+ cert.hashCode());
		}//Información
		{//Info Binaria
			System.out.println("*** DATOS BINARIOS ***");
			// Binary fields are printed as hex through Criptografia.byteArrayToHexString.
			System.out.println("getEncoded:               "+ Criptografia.byteArrayToHexString(cert.getEncoded()));
			System.out.println("ExtensionOIDs & ExtensionValues (Critical & NonCritical):");
			System.out.println("a) getCriticalExtensionOIDs=getExtensionValue(OID)");				
			for (String s:cert.getCriticalExtensionOIDs()) System.out.println("       "+s+" = "+Criptografia.byteArrayToHexString(cert.getExtensionValue(s)));	
			System.out.println("b) getNonCriticalExtensionOIDs=getExtensionValue(OID)");			
			for (String s:cert.getNonCriticalExtensionOIDs()) System.out.println("       "+s+" = "+Criptografia.byteArrayToHexString(cert.getExtensionValue(s)));		
			System.out.println("getSigAlgParams:          "+ Criptografia.byteArrayToHexString(cert.getSigAlgParams()));
			System.out.println("getSignature:             "+ Criptografia.byteArrayToHexString(cert.getSignature()));
			System.out.println("getTBSCertificate:        "+ Criptografia.byteArrayToHexString(cert.getTBSCertificate()));
		}//Info Binaria
		{//Info Strings
			System.out.println("*** toString ***");
			System.out.println("toString:                 "+ cert.toString());
			System.out.println("====================================================================================");
		}//Info Cadenas
	}

}
