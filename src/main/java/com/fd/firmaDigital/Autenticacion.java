/*
 * Shows an undecorated, always-on-top window that asks for the smart-card PIN and signs an
 * authentication token with the card's private key. One of the static entry points builds the
 * window through fnNueva. Then frmLoad (argument array) or frmLoadEspecial (signed JWT string)
 * validates the input, starts a three-minute Timeout thread and probes the card, and frmMostrar
 * finally shows the form. Pressing Autenticar hands the PIN to a background thread running
 * sbAutenticar, which either writes "token,certificate,signature" into the ServerLocalResp or
 * sends it to the web service. Every failure path goes through sendErrorAndExit, and the
 * PvarActive and PvarERR flags are shared with the timer and with frmMostrar so that the window is
 * not shown or reported on twice.
 */
package com.fd.firmaDigital;

import com.auth0.jwt.interfaces.Claim;

import java.awt.Rectangle;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

/**
 * Autenticación con la Firma Digital: es FirmarMensaje para un ingreso en lugar de un documento.
 * Con el PIN lee la tarjeta, firma el token con la llave de la tarjeta y devuelve token, certificado y firma:
 * al cliente No Web en su ServerLocalResp, o al servicio web (METHOD=sendData).
 */
public class Autenticacion extends JFrame {

    public Autenticacion() {
        try {
            // A failure to set the cross-platform look and feel is ignored, so the window is still
            // built with the default look.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }
        initComponents();
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        icoSC = new JLabel();
        jLabel2 = new JLabel();
        txtPIN = new JPasswordField();
        cboCache = new JComboBox<>();
        lblTitulo = new JLabel();
        icoFD = new JLabel();
        btnAutenticar = new JButton();
        btnCancelar = new JButton();
        barActivo = new JProgressBar();
        btnAbout = new JLabel();

        // Closing is never silent: the window-closing event is routed to sendErrorAndExit, so the
        // caller always receives an error answer instead of waiting on a window that vanished.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                sendErrorAndExit("No se digitó el PIN");
            }
        });

        jPanel1.setBackground(new java.awt.Color(213, 229, 252));
        icoSC.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/fd/firmaDigital/sc.jpg")));
        jLabel2.setText("Favor digite el PIN de la Firma Digital:");
        cboCache.setFont(new java.awt.Font("Tahoma", 0, 10));
        // The item order must match the minute table in Cache ({0, 5, 10, 15}), because Cache
        // stores and restores the selected index; index 0 means the PIN is not kept.
        cboCache.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"No Recordar", "Por 5 minutos", "Por 10 minutos", "Por 15 minutos"}));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(icoSC)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabel2)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cboCache, 0, 0, Short.MAX_VALUE)))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(jLabel2)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(cboCache, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)))
                                .addComponent(icoSC))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        lblTitulo.setFont(new java.awt.Font("Verdana", 1, 12));
        lblTitulo.setText("Autenticación con FirmaDigital:");
        icoFD.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/fd/firmaDigital/fd.jpg")));

        btnAutenticar.setText("Autenticar");
        btnAutenticar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAutenticar();
            }
        });
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendErrorAndExit("No se digitó el PIN");
            }
        });

        barActivo.setFocusable(false);
        // The indeterminate bar is hidden in frmMostrar and shown again only while sbAutenticar is
        // working.
        barActivo.setIndeterminate(true);
        barActivo.setString("Autenticando...");
        barActivo.setStringPainted(true);

        btnAbout.setText(" ? ");
        btnAbout.setBorder(BorderFactory.createBevelBorder(0));
        btnAbout.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                new Ver_Licencias(Autenticacion.this);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblTitulo)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(btnAbout))
                                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(btnAutenticar)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(btnCancelar))
                                .addComponent(barActivo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(icoFD)
                        .addGap(6, 6, 6));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblTitulo)
                                        .addComponent(btnAbout))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(10, 10, 10)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnAutenticar)
                                        .addComponent(btnCancelar))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(barActivo, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addComponent(icoFD, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE));
        // This packed size is provisional; frmMostrar packs again and trims the height so that the
        // hidden progress bar area is cut off.
        pack();
    }

    private JProgressBar barActivo;
    private JLabel btnAbout;
    private JButton btnCancelar;
    private JButton btnAutenticar;
    private JComboBox<String> cboCache;
    private JLabel icoFD;
    private JLabel icoSC;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JLabel lblTitulo;
    private JPasswordField txtPIN;

    /**
     * Loading window opened by fnNueva before any slow work and hidden either by frmMostrar or by
     * sendErrorAndExit.
     */
    private frmCargando PvarCargando = null;
    private SmartCard PvarSmartCard;
    /**
     * [0] is the token, [1] is a second field (the decrypted one on the web path, the token again
     * on the local path, the marker "isEspecial" on the JWT path), and [2] is passed as the second
     * argument of SmartCard.readData.
     */
    private String[] PvarParam = null;
    /**
     * Base URL of the web service; every request appends "?METHOD=..." to it.
     */
    private String PvarWS = "";
    private String PvarTKN = "";
    /**
     * Random AES key for one web session: it travels RSA-encrypted in initTokenJWS and then
     * encrypts the sendData payload; it stays empty on the JWT path.
     */
    private String PvarSKey = "";
    /**
     * Set by sendErrorAndExit. frmMostrar reads it to skip showing the window after a failed load
     * and then resets it; while it is true, a second sendError request is not sent.
     */
    private boolean PvarERR = false;
    /**
     * True from fnNueva until sbAutenticar or sendErrorAndExit finishes; Timeout fires only while
     * it is still true.
     */
    private boolean PvarActive = false;
    private boolean PvarIsWeb = false;
    private ServerLocalResp PvarServerLocalResp = null;
    /**
     * When false, frmLoadEspecial skips the initTokenJWS call and sbAutenticar sends signedMSG
     * without userSigned.
     */
    private boolean PvarMakeVerificationToServer = true;
    /**
     * Zero means no idProcess claim was given; any other value is appended to the sendData
     * request.
     */
    private int PvarIdProcces = 0;
    /**
     * In this mode the card is never opened: frmLoadEspecial skips the probe and sbAutenticar
     * signs a fixed payload as a JWT.
     */
    private boolean isDummyProcess = false;
    private static final Logger LOGGER = Logger.getLogger("com.fd.firmaDigital.Autenticacion");

    /** Crea la pantalla para el cliente (web si no hay ServerLocalResp) y muestra "Cargando..." */
    private static Autenticacion fnNueva(ServerLocalResp pServerLocalResp) {
        Autenticacion LvarAut = new Autenticacion();
        // A null ServerLocalResp selects the web mode; otherwise the response object gets a
        // back-reference to this window in PvarPantalla.
        LvarAut.PvarIsWeb = pServerLocalResp == null;
        if (!LvarAut.PvarIsWeb) {
            LvarAut.PvarServerLocalResp = pServerLocalResp;
            LvarAut.PvarServerLocalResp.PvarPantalla = LvarAut;
        }
        LvarAut.PvarActive = true;
        LvarAut.PvarCargando = new frmCargando();
        LvarAut.PvarCargando.setLocationRelativeTo(null);
        // The loading window is made visible before the Java check, so it is on screen even when
        // the check ends the process.
        LvarAut.PvarCargando.setVisible(true);
        if (AAA_Version.estaJavaNoCertificado()) {
            // When AAA_Version.estaJavaNoCertificado() is true, its message is shown and the whole
            // JVM exits with status -1.
            JOptionPane.showMessageDialog(LvarAut, AAA_Version.getJavaError());
            System.exit(-1);
        }
        return LvarAut;
    }

    public static void mainForServer(String[] args, ServerLocalResp pServerLocalResp) throws Exception {
        // Argument-array entry: runs frmLoad, which serves both the local and the web mode.
        fnNueva(pServerLocalResp).frmLoad(args);
    }

    public static void mainForServer(String args, ServerLocalResp pServerLocalResp, Boolean isSoin) throws Exception {
        Autenticacion LvarAut = fnNueva(pServerLocalResp);
        // isSoin is unboxed into a boolean field, so it must not be null.
        LvarAut.PvarMakeVerificationToServer = isSoin;
        LvarAut.frmLoadEspecial(args);
    }

    public static void mainForServerDummy(String args, ServerLocalResp pServerLocalResp) throws Exception {
        Autenticacion LvarAut = fnNueva(pServerLocalResp);
        // Same JWT path as the previous entry point, but no card access and no initTokenJWS call.
        LvarAut.isDummyProcess = true;
        LvarAut.frmLoadEspecial(args);
    }

    private void frmLoad(String[] args) throws Exception {
        try {
            // Layout of args: [0] token; on the web path at least 8 elements are required, with
            // [1] the RSA-encrypted token, [6] the title and [7] the hex-encoded service URL; on
            // the local path [1], if present, is the title.
            PvarTKN = args[0];
            if (PvarIsWeb) { //Opcion Web
                if (args.length < 8) {
                    throw new Exception("ERROR: No se envio el url del WS");
                }
                // The URL arrives in hex; its bytes are turned into a String with the platform
                // default charset.
                PvarWS = new String(Criptografia.hexStringToByteArray(args[7]));
                PvarParam = getParam(args);
                // The timer starts before the network call, so the 180-second limit also covers
                // the time spent waiting on the service.
                new Thread(new Timeout(this)).start();
                PvarSKey = Criptografia.AES_generateSecretKey();
                // The plaintext sent is "token,field1,sessionKey", encrypted with the service
                // public key; the same key later encrypts the sendData payload in sbAutenticar.
                String LvarData = Criptografia.RSA_encrypt(PvarParam[0] + "," + PvarParam[1] + "," + PvarSKey);
                FirmarMensaje.doHTTP(PvarWS + "?METHOD=initTokenJWS&token=" + PvarParam[0] + "&data=" + LvarData, true);
            } else { //Opcion Local
                new Thread(new Timeout(this)).start();
                // On the local path there is no decrypted field, so the token fills both [0] and
                // [1].
                PvarParam = new String[]{args[0], args[0], "LlaveDeAutenticacion"};
                if (args.length > 1) {
                    lblTitulo.setText(args[1]);
                }
            }
            PvarSmartCard = new SmartCard();
            // readData is called once with a placeholder PIN and an empty second argument before
            // the dialog appears; its result is ignored, so only an exception from it stops the
            // flow.
            char[] LvarVerificarConeccion = {'*', '*', '*', '*'};
            PvarSmartCard.readData(LvarVerificarConeccion, "");
        } catch (Exception e) {
            e.printStackTrace();
            // sendErrorAndExit sets PvarERR, which makes the following frmMostrar call return
            // without showing the window.
            sendErrorAndExit(e.getMessage());
        }
        frmMostrar();
    }

    /** Valida el token enviado por la página: el servicio web lo cifró con su llave privada */
    private String[] getParam(String[] args) throws Exception {
        // An args[1] equal to this literal is reported as an expired token without attempting
        // decryption.
        if (args[1].equals("A1A2A3")) {
            throw new Exception("ERROR: El token ha expirado");
        }
        // The appended ",0" keeps split from dropping trailing empty fields and lets a two-field
        // plaintext pass the length check. For example, "123,abc" becomes ["123","abc","0"]
        // (length 3, accepted), while "123" becomes ["123","0"] (rejected).
        String[] LvarData = (Criptografia.RSA_decrypt(args[1], Criptografia.RSA_getPublicKey()) + ",0").split(",");
        // The first decrypted field must equal args[0], which ties the ciphertext to this token.
        if (!LvarData[0].equals(args[0]) || LvarData.length < 3) {
            throw new Exception("ERROR: No se pudo desencriptar el Token");
        }
        lblTitulo.setText(args[6]);
        return LvarData;
    }

    private void frmLoadEspecial(String args) throws Exception {
        // LvarMensajeError is reassigned before each step, so the catch block reports the message
        // of the step that failed rather than the exception text.
        String LvarMensajeError = "";
        try {
            LvarMensajeError = "ERROR: Error al desencrytar el JWT del data.";
            Map<String, Claim> DecodeData = Criptografia.decodeJWT(args, true);
            LvarMensajeError = "ERROR: El formato del accessToken es invalido.";
            // A JWT without iss, token or url claims makes get return null, and the resulting
            // NullPointerException is reported with the message set just before. An iss of
            // "externalApplication" skips the accessToken check and hides the "?" label.
            if (DecodeData.get("iss").asString().equals("externalApplication")) {
                btnAbout.setVisible(false);
            } else {
                LvarMensajeError = "ERROR: El JWT del data no tiene el parametro accessToken.";
                String accessToken = DecodeData.get("accessToken").asString();
                String accessTokenDecode;
                // An "rxFirmaInterno" issuer sends the accessToken in the Node "iv:ciphertext"
                // form; any other issuer uses the plain hex IV+ciphertext form. In both cases the
                // decrypted text must then pass JWT verification with the accessToken secret, and
                // its claims are discarded.
                if (DecodeData.get("iss").asString().equals("rxFirmaInterno")) {
                    accessTokenDecode = Criptografia.decryptNode(accessToken, "REPLACE_WITH_NODE_ACCESS_KEY_HEX");
                } else {
                    accessTokenDecode = Criptografia.AES_decrypt(accessToken, "REPLACE_WITH_ACCESS_KEY_HEX");
                }
                LvarMensajeError = "ERROR: El accessToken ha expirado.";
                Criptografia.decodeJWT(accessTokenDecode, false);
            }
            LvarMensajeError = "ERROR: El formato del JWT es invalido, faltan parametros";
            // The token claim is read as a number and turned into decimal text; this becomes
            // PvarTKN and PvarParam[0].
            PvarTKN = DecodeData.get("token").as(Long.class).toString();
            // The "isEspecial" marker makes sbAutenticar return the signature as a JWT instead of
            // AES-encrypting it with PvarSKey, which stays empty on this path.
            PvarParam = new String[]{PvarTKN, "isEspecial", "LlaveDeAutenticacion"};
            PvarWS = DecodeData.get("url").asString();
            // "title" takes precedence over "titulo"; when both are absent, the designer title
            // stays.
            if (DecodeData.get("title") != null) {
                lblTitulo.setText(DecodeData.get("title").asString());
            } else if (DecodeData.get("titulo") != null) {
                lblTitulo.setText(DecodeData.get("titulo").asString());
            }
            if (DecodeData.get("idProcess") != null) {
                PvarIdProcces = DecodeData.get("idProcess").asInt();
            }
            new Thread(new Timeout(this)).start();
            if (!isDummyProcess) {
                if (PvarMakeVerificationToServer) {
                    // This path announces itself with a JWT signed with the data secret instead of
                    // an RSA-encrypted session key.
                    String LvarData = Criptografia.createJWT("{iss:'firmadigital',verify:true}", true);
                    FirmarMensaje.doHTTP(PvarWS + "?METHOD=initTokenJWS&token=" + PvarParam[0] + "&data=" + LvarData, true);
                }
                // In dummy mode PvarSmartCard stays null; sbAutenticar never reads it there and
                // the finally block checks for null.
                PvarSmartCard = new SmartCard();
                char[] LvarVerificarConeccion = {'*', '*', '*', '*'};
                PvarSmartCard.readData(LvarVerificarConeccion, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorAndExit(LvarMensajeError);
        }
        frmMostrar();
    }

    private void frmMostrar() {
        // A load that already failed leaves PvarERR set; it is cleared here and the form is never
        // shown.
        if (PvarERR) {
            PvarERR = false;
            return;
        }
        pack();
        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(btnAutenticar);
        barActivo.setVisible(false);
        Rectangle r1 = getBounds();
        Rectangle r2 = btnAutenticar.getBounds();
        // The height is cut just below the buttons to hide the progress bar. For example, a button
        // at y=150 with height 23 gives 150 + round(57.5) = 208.
        r1.height = r2.y + (int) Math.round(r2.height * 2.5);
        setBounds(r1);
        // An expired PIN is dropped first, so setPIN_and_Cache fills the field only with a PIN
        // still inside its chosen time.
        Cache.clearPIN();
        Cache.setPIN_and_Cache(txtPIN, cboCache);
        PvarCargando.setVisible(false);
        setVisible(true);
        txtPIN.grabFocus();
    }

    private void btnAutenticar() {
        // An empty PIN is ignored and focus returns to the field.
        if (txtPIN.getPassword().length == 0) {
            txtPIN.grabFocus();
            return;
        }
        // The controls are locked before the worker starts, so Autenticar cannot fire twice. Card
        // I/O and HTTP run off the event thread so that the bar keeps animating.
        txtPIN.setEditable(false);
        btnAutenticar.setVisible(false);
        btnCancelar.setVisible(false);
        barActivo.setVisible(true);
        final char[] LvarPIN = txtPIN.getPassword();
        new Thread(new Runnable() {
            public void run() {
                sbAutenticar(LvarPIN);
            }
        }).start();
    }

    private void sbAutenticar(char[] pPin) {
        try {
            String LvarData;
            String LvarUserSigned = "";
            if (isDummyProcess) {
                // Dummy mode signs a fixed string with the token in front and leaves
                // LvarUserSigned empty.
                LvarData = Criptografia.createJWT(PvarParam[0] + ",UOPEJRN135143436130151,UIOWQEOIUQWHWQEBNKQWN90879012737909709090", true);
            } else {
                X509Certificate[] LvarCadenaCertificados = PvarSmartCard.readData(pPin, PvarParam[2]);
                // A null chain is treated as a wrong PIN, and any remembered PIN is dropped.
                if (LvarCadenaCertificados == null) {
                    Cache.clearPIN();
                    throw new Exception("ERROR: PIN incorrecto");
                }
                // The PIN is stored in Cache only after the card accepted it.
                Cache.storePIN(txtPIN, cboCache);
                X509Certificate LvarCertificadoUsuario = LvarCadenaCertificados[0];
                // The signer reuses the algorithm with which the user certificate itself was
                // signed (for example SHA256withRSA), and element 0 of the chain is taken as the
                // user certificate.
                Signature LvarDSA = Signature.getInstance(LvarCertificadoUsuario.getSigAlgName());
                PrivateKey LvarKey = PvarSmartCard.getPrivateKey(pPin);
                LvarDSA.initSign(LvarKey);

                if (!PvarIsWeb) {
                    // Local answer: the signed text is "token,Base64(gzip(DER cert))". The signer
                    // is fed its SHA-256 digest rather than the text itself, and the reply is
                    // "token,certZip,signatureZip" with status OK.
                    String LvarSigning = PvarParam[0] + "," + Criptografia.zipCompress(LvarCertificadoUsuario.getEncoded());
                    LvarDSA.update(MessageDigest.getInstance("SHA-256").digest(LvarSigning.getBytes()));
                    PvarServerLocalResp.PvarRespuesta = LvarSigning + "," + Criptografia.zipCompress(LvarDSA.sign());
                    PvarServerLocalResp.PvarSts = "OK";
                    // Dropping the reference keeps a later sendErrorAndExit, for example from
                    // Timeout, from overwriting the OK answer; the return still runs the finally
                    // block.
                    PvarServerLocalResp = null;
                    return;
                }
                // Web answer: the certificate and the signature are hex-encoded, and here the
                // signer receives the raw bytes of "token,certHex".
                String LvarSigning = PvarParam[0] + "," + Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded());
                LvarDSA.update(LvarSigning.getBytes());
                LvarSigning += "," + Criptografia.byteArrayToHexString(LvarDSA.sign());
                // The array-based web path sends the result AES-encrypted with the session key in
                // the data parameter and skips the JWT sends below.
                if (!PvarParam[1].equals("isEspecial")) {
                    FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0]
                            + "&data=" + Criptografia.AES_encrypt(LvarSigning, PvarSKey), false);
                    return;
                }
                LvarData = Criptografia.createJWT(LvarSigning, true);
                // The subject distinguished name goes in its own JWT as userSigned.
                LvarUserSigned = Criptografia.createJWT(LvarCertificadoUsuario.getSubjectX500Principal().toString(), true);
            }
            LOGGER.log(Level.INFO, "Autenticado");
            // A non-zero idProcess wins. Otherwise the dummy mode or a disabled verification sends
            // only signedMSG, and the normal JWT path also sends userSigned.
            if (PvarIdProcces != 0) {
                FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData + "&idProcess=" + PvarIdProcces, false);
            } else if (!PvarMakeVerificationToServer || isDummyProcess) {
                FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData, false);
            } else {
                FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData + "&userSigned=" + LvarUserSigned, false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            e.printStackTrace();
            // Errors are logged, reported through sendErrorAndExit, and then the finally block
            // still runs.
            sendErrorAndExit(e.getMessage());
        } finally {
            // Whatever the outcome, the card session is closed and PvarActive is cleared, so a
            // pending Timeout does nothing when it wakes.
            if (PvarSmartCard != null) {
                PvarSmartCard.logout();
                PvarSmartCard = null;
            }
            PvarActive = false;
            dispose();
        }
    }

    private void sendErrorAndExit(String pMSG) {
        // A message that does not already start with "ERROR" gets the "ERROR: " prefix; a null
        // message becomes "ERROR: null".
        String LvarMSG = (pMSG != null && pMSG.startsWith("ERROR")) ? pMSG : "ERROR: " + pMSG;
        PvarCargando.setVisible(false);
        setVisible(false);
        // The local caller receives the error only once: the reference is cleared after the first
        // answer is written.
        if (!PvarIsWeb && PvarServerLocalResp != null) {
            PvarServerLocalResp.PvarRespuesta = LvarMSG;
            PvarServerLocalResp.PvarSts = "ERROR";
            PvarServerLocalResp = null;
        }
        // The dialog is modal, so the calling thread (loader, worker or Timeout) waits here until
        // the user dismisses it.
        JOptionPane.showMessageDialog(null, LvarMSG);
        // On the web path the first error is reported to the service with sendError; later calls
        // see PvarERR and skip the request.
        if (PvarIsWeb && !PvarERR) {
            try {
                FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendError&token=" + PvarTKN + "&MSG=" + URLEncoder.encode(LvarMSG, "UTF-8"), true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        PvarERR = true;
        // Logout and dispose repeat the cleanup of sbAutenticar, because this method can also run
        // before sbAutenticar or from the timer.
        if (PvarSmartCard != null) {
            PvarSmartCard.logout();
            PvarSmartCard = null;
        }
        PvarActive = false;
        dispose();
    }

    /**
     * Each load path starts one of these threads; it sleeps the full period and cannot be
     * cancelled, so it relies on PvarActive to stay quiet.
     */
    private static class Timeout implements Runnable {
        private Autenticacion LvarTH;

        public Timeout(Autenticacion form) {
            LvarTH = form;
        }

        public void run() {
            try {
                // 180000 ms is 3 minutes, measured from the start of loading rather than from when
                // the form is shown.
                Thread.sleep(180000);
                if (LvarTH.PvarActive) {
                    LvarTH.sendErrorAndExit("Expiró tiempo permitido para digitar el PIN");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
