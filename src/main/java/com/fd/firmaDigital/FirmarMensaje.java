/*
 * Shows an undecorated, always-on-top window that asks for a smart-card PIN and signs one XML or
 * PDF document, a separated list of them, or a batch of PDFs downloaded from URLs, using XAdES or
 * PAdES baseline LT. Each static entry point builds one frame, sets the mode flags and calls one
 * of three loaders. The loaders parse the arguments into the shared Pvar fields, start a Timeout
 * thread, probe the card and show the form. Firmar hands the PIN to a worker thread running
 * sbFirmar, which signs and delivers the result either by HTTP to a web service or into a
 * ServerLocalResp holder. Every failure goes through sendErrorAndExit. The volatile PvarActive
 * flag, shared with the timeout thread, is true only while the form waits for the PIN.
 */
package com.fd.firmaDigital;

import com.auth0.jwt.interfaces.Claim;

import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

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

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * One instance serves one signing request. The fields after the generated widget block carry state
 * between the loader, the button handlers, the signing worker thread and the timeout thread.
 */
public class FirmarMensaje extends JFrame {

    /**
     * The look and feel is set before initComponents so the widgets are created under it. If
     * setting it fails, the error is swallowed and the default look stays.
     */
    public FirmarMensaje() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }
        initComponents();
    }

    /**
     * Builds every widget and both GroupLayouts, then packs the frame. The loaders later resize
     * it, fill in the title and button texts, and hide the progress bar.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        icoSC = new JLabel();
        jLabel2 = new JLabel();
        txtPIN = new JPasswordField();
        cboCache = new JComboBox<>();
        lblTitulo = new JLabel();
        icoFD = new JLabel();
        btnFirmar = new JButton();
        btnCancelar = new JButton();
        btnVer = new javax.swing.JButton();
        barActivo = new javax.swing.JProgressBar();
        btnAbout = new javax.swing.JLabel();

        // A close request does not hide the window. The listener below turns it into the same
        // error report that Cancelar produces.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setBackground(new java.awt.Color(0, 255, 51));
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setUndecorated(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(213, 229, 252));

        icoSC.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/fd/firmaDigital/sc.jpg"))); // NOI18N

        jLabel2.setText("Favor digite el PIN de la Firma Digital:");

        cboCache.setFont(new java.awt.Font("Tahoma", 0, 10));
        // The combo's text options and the PIN field are passed together to Cache, both when the
        // form is shown and after a PIN is accepted.
        cboCache.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"No Recordar", "Por 5 minutos", "Por 10 minutos", "Por 15 minutos"}));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Inner panel: card icon on the left, with the prompt label above a fixed 86-pixel PIN
        // field and the cache combo, which takes the remaining width.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(icoSC)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel2)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(cboCache, 0, 0, Short.MAX_VALUE)))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(jLabel2)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(cboCache, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(icoSC))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        lblTitulo.setFont(new java.awt.Font("Verdana", 1, 12)); // NOI18N
        lblTitulo.setText("Firma de Mensaje con FirmaDigital:");

        icoFD.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/fd/firmaDigital/fd.jpg"))); // NOI18N

        btnFirmar.setText("Firmar");
        // Tab moves focus from Firmar straight to Cancelar.
        btnFirmar.setNextFocusableComponent(btnCancelar);
        btnFirmar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFirmarActionPerformed(evt);
            }
        });

        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnVer.setLabel("Ver XML");
        btnVer.setNextFocusableComponent(btnCancelar);
        btnVer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnVerActionPerformed(evt);
            }
        });

        // The indeterminate "Firmando..." bar is hidden by every loader and shown only by
        // btnFirmar once signing starts.
        barActivo.setFocusable(false);
        barActivo.setIndeterminate(true);
        barActivo.setString("Firmando...");
        barActivo.setStringPainted(true);

        btnAbout.setText(" ? ");
        btnAbout.setBorder(BorderFactory.createBevelBorder(0));
        btnAbout.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnAboutMouseClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Main layout: title with the "?" label, then the inner panel, then the three 85-pixel
        // buttons and the progress bar, all to the left of the tall right-hand icon.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(barActivo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(lblTitulo)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(btnAbout))
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                        .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(btnFirmar, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(btnVer, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)))))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(icoFD)
                                .addGap(6, 6, 6)));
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
                                        .addComponent(btnFirmar)
                                        .addComponent(btnCancelar)
                                        .addComponent(btnVer))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(barActivo, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(icoFD, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE)));
        // pack gives the preferred size. The loaders then cut the height down to just below the
        // buttons.
        pack();
    }//GEN-END:initComponents

    /**
     * Cancelling is reported as "No se digitó el PIN", exactly like closing the window.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        btnCancel();
    }//GEN-LAST:event_btnCancelarActionPerformed

    private void btnFirmarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFirmarActionPerformed
        btnFirmar();
    }//GEN-LAST:event_btnFirmarActionPerformed

    private void btnVerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnVerActionPerformed
        btnVer();
    }//GEN-LAST:event_btnVerActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        sendErrorAndExit("No se digitó el PIN");
    }//GEN-LAST:event_formWindowClosing

    private void btnAboutMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnAboutMouseClicked
        // Opens the licence window with this frame as its owner.
        new Ver_Licencias(this);
    }//GEN-LAST:event_btnAboutMouseClicked
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JProgressBar barActivo;
    private JLabel btnAbout;
    private JButton btnCancelar;
    private JButton btnFirmar;
    private JButton btnVer;
    private JComboBox<String> cboCache;
    private JLabel icoFD;
    private JLabel icoSC;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JLabel lblTitulo;
    private JPasswordField txtPIN;
    // End of variables declaration//GEN-END:variables
    private frmCargando PvarCargando = null;
    /**
     * Card session opened by frmLoad and frmLoadEspecial. sbFirmar's finally block,
     * sendErrorAndExit and Timeout each log it out and null it, and the null checks keep that from
     * happening twice.
     */
    private SmartCard PvarSmartCard;
    /**
     * Index 0 is the request token sent as token= on every call. Index 1 is either the second
     * decrypted field or the marker "isEspecial". Index 2 is the key name passed to readData.
     */
    private String[] PvarParam = null;
    /**
     * Base URL of the web service; METHOD and the other query parameters are appended to it.
     */
    private String PvarWS = "";
    /**
     * Token used in the sendError call from sendErrorAndExit.
     */
    private String PvarTKN = "";
    /**
     * AES key generated in web-mode frmLoad, sent RSA-encrypted in initTokenJWS, and later used to
     * encrypt the certificate and signature in sbFirmar's non-"isEspecial" web branch.
     */
    private String PvarSKey = "";
    private boolean PvarBtnVer = false;
    /**
     * Set by sendErrorAndExit. Loaders read it after their try block to stop before showing the
     * form. While it is true, a further sendErrorAndExit skips the HTTP error report.
     */
    private boolean PvarERR = false;
    private Date PvarNOW = new Date();
    /**
     * Holds "XML" or "PDF", or "PvarARRUrls" for a URL batch. Any other value makes sbFirmar
     * throw.
     */
    private String PvarTipoMSG = "";
    private boolean PvarSrv = false;
    /**
     * Volatile because the Timeout thread reads it while the event thread and the worker thread
     * write it.
     */
    private volatile boolean PvarActive = false;
    /**
     * Set when the JWT issuer is "externalApplication". It skips the access-token check and hides
     * the "?" label.
     */
    private boolean isExternalApplication = false;
    private byte[] PvarPDF;
    private String PvarXML = "";
    /**
     * Zipped documents separated by U+001E. When it is non-empty, sbFirmar signs a list instead of
     * PvarXML or PvarPDF.
     */
    private String PvarARR = "";
    /**
     * Flat pairs of file id and download URL, signed and uploaded one file at a time.
     */
    private String[] PvarARRUrls;
    private String urlUploadPDF = "";
    private String PvarTokenUpload = "";
    /**
     * True when a server entry point gets no ServerLocalResp. It decides between HTTP delivery and
     * writing into the holder.
     */
    private boolean PvarIsWeb = false;
    /**
     * Receives the local result or the error. It is set to null after one write, so only the first
     * outcome is stored.
     */
    private ServerLocalResp PvarServerLocalResp = null;
    /**
     * Defaults to true and is overwritten only by frmLoadEspecial from its isSoin argument. When
     * true, initTokenJWS is called at load time and sendData carries userSigned.
     */
    private boolean PvarMakeVerificationToServer = true;
    /**
     * Zero means the JWT had no idProcess claim. A non-zero value is appended to sendData as
     * idProcess and takes priority over the other two delivery forms.
     */
    private int PvarIdProcces = 0;
    /**
     * Set only by frmLoadDummy. sbFirmar then skips the card and sends the unsigned PDF.
     */
    private boolean isDummyProcess = false;

    /**
     * Console entry point in local mode: PvarIsWeb stays false, so the result goes to the holder.
     * The holder's PvarPantalla points back at the frame, and its getRespuesta is printed once
     * frmLoad returns.
     */
    public static void main(String[] args) throws Exception {
        FirmarMensaje LvarSign = new FirmarMensaje();
        LvarSign.PvarSrv = false;
        ServerLocalResp LvarResp = new ServerLocalResp(); // la respuesta se imprime en la consola
        LvarSign.PvarServerLocalResp = LvarResp;
        LvarResp.PvarPantalla = LvarSign;
        LvarSign.frmLoad(args);
        System.out.println(LvarResp.getRespuesta());
    }

    /**
     * Passing a null holder selects web mode, in which results travel only by HTTP.
     */
    public static void mainForServer(String[] args, ServerLocalResp pServerLocalResp) throws Exception {
        FirmarMensaje LvarSign = new FirmarMensaje();
        LvarSign.PvarSrv = true;
        LvarSign.PvarIsWeb = pServerLocalResp == null;
        if (!LvarSign.PvarIsWeb) {
            LvarSign.PvarServerLocalResp = pServerLocalResp;
            LvarSign.PvarServerLocalResp.PvarPantalla = LvarSign;
        }
        LvarSign.frmLoad(args);
    }

    /**
     * Takes one JWT string instead of an argument array. isSoin becomes
     * PvarMakeVerificationToServer inside frmLoadEspecial.
     */
    public static void mainForServer(String args, ServerLocalResp pServerLocalResp, Boolean isSoin) throws Exception {
        FirmarMensaje LvarSign = new FirmarMensaje();
        LvarSign.PvarSrv = true;
        LvarSign.PvarIsWeb = pServerLocalResp == null;
        if (!LvarSign.PvarIsWeb) {
            LvarSign.PvarServerLocalResp = pServerLocalResp;
            LvarSign.PvarServerLocalResp.PvarPantalla = LvarSign;
        }
        LvarSign.frmLoadEspecial(args, isSoin);
    }

    /**
     * Same wiring as above, but loads through frmLoadDummy, which never opens the card.
     */
    public static void mainForServerDummy(String args, ServerLocalResp pServerLocalResp) throws Exception {
        FirmarMensaje LvarSign = new FirmarMensaje();
        LvarSign.PvarSrv = true;
        LvarSign.PvarIsWeb = pServerLocalResp == null;
        if (!LvarSign.PvarIsWeb) {
            LvarSign.PvarServerLocalResp = pServerLocalResp;
            LvarSign.PvarServerLocalResp.PvarPantalla = LvarSign;
        }
        LvarSign.frmLoadDummy(args);
    }

    /**
     * Web arguments are: [0] token, [1] RSA data, [2] zipped document or an "ARRAY:" list, [3]
     * view flag, [5] type, [6] title, [7] hex service URL. Local arguments are: [0] token, [1]
     * type, [2] zipped document, then an optional [3] view flag and an optional [4] title.
     */
    private void frmLoad(String[] args) throws Exception {
        PvarActive = true;
        PvarCargando = new frmCargando();
        PvarCargando.setLocationRelativeTo(null);
        PvarCargando.setVisible(true);
        // An uncertified Java runtime ends the whole JVM here, before any response is written.
        if (AAA_Version.estaJavaNoCertificado()) {
            JOptionPane.showMessageDialog(this, AAA_Version.getJavaError());
            System.exit(-1);
        }
        try {
            // Read before any length check, so an empty array fails here and is reported through
            // sendErrorAndExit.
            PvarTKN = args[0];

            if (PvarIsWeb) { //Opcion Web
                // Eight arguments are required because index 7 is read next. getParam also reads
                // indexes 1 to 6.
                if (args.length < 8) {
                    throw new Exception("ERROR: No se envio el url del WS");
                }
                PvarWS = new String(Criptografia.hexStringToByteArray(args[7]));
                PvarParam = getParam(args);
                // Started only after PvarParam exists, because the URL it is given embeds
                // PvarParam[0].
                new Thread(new Timeout(this, PvarWS + "?METHOD=sendError&token=" + PvarParam[0])).start();
                // A fresh AES key travels RSA-encrypted together with the token and the second
                // field. doHTTP throws unless the reply starts with "OK", which aborts the load.
                PvarSKey = Criptografia.AES_generateSecretKey();
                String LvarData = PvarParam[0] + "," + PvarParam[1] + "," + PvarSKey;
                LvarData = Criptografia.RSA_encrypt(LvarData);
                doHTTP(PvarWS + "?METHOD=initTokenJWS&token=" + PvarParam[0] + "&data=" + LvarData, true);
            } else { //Opcion Local
                new Thread(new Timeout(this, "")).start();
                // In local mode the token fills both of the first two slots, and the key name is
                // fixed.
                PvarParam = new String[3];
                PvarParam[0] = args[0];
                PvarParam[1] = args[0];
                PvarParam[2] = "LlaveDeFirma";
                if (args.length < 2) {
                    throw new Exception("No se envió el tipo ni el documento a firmar");
                }
                if (args.length < 3) {
                    throw new Exception("No se envió el documento a firmar");
                }
                PvarTipoMSG = args[1];
                btnVer.setText("Ver " + PvarTipoMSG);
                if (PvarTipoMSG.equals("XML")) {
                    PvarXML = Criptografia.zipDecompressToString(args[2]);
                } else if (PvarTipoMSG.equals("PDF")) {
                    PvarPDF = Criptografia.zipDecompressToByteArray(args[2]);
                } else {
                    throw new Exception("No se puede firmar un mensaje diferente a XML o PDF");
                }
                // The view button defaults to visible when the flag is missing; otherwise it shows
                // only for exactly "1".
                if (args.length < 4) {
                    PvarBtnVer = true;
                } else {
                    PvarBtnVer = args[3].equals("1");
                }
                if (args.length < 5) {
                    lblTitulo.setText("Firma de Mensaje " + PvarTipoMSG);
                } else {
                    lblTitulo.setText(args[4]);
                }
            }
            // readData is called with a four-asterisk PIN and an empty key name, and its result is
            // ignored. Only an exception from it matters, and that aborts the load before the form
            // appears.
            PvarSmartCard = new SmartCard();
            char[] LvarVerificarConeccion = {'*', '*', '*', '*'};
            PvarSmartCard.readData(LvarVerificarConeccion, "");
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        }
        // sendErrorAndExit has already disposed the frame. Resetting the flag lets a later error
        // report over HTTP again.
        if (PvarERR) {
            PvarERR = false;
            return;
        }
        pack();
        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(btnFirmar);
        barActivo.setVisible(false);
        // The frame height is cut to btnFirmar's top plus 2.5 button heights. With y=150 and
        // height=23 this gives 150 + round(57.5) = 208.
        Rectangle r1 = getBounds();
        Rectangle r2 = btnFirmar.getBounds();
        r1.height = r2.y + (int) Math.round(r2.height * 2.5);
        setBounds(r1);
        // The cached PIN is cleared first, then Cache is bound to the field and the combo.
        Cache.clearPIN();
        Cache.setPIN_and_Cache(txtPIN, cboCache);
        btnVer.setVisible(PvarBtnVer);
        PvarCargando.setVisible(false);
        setVisible(true);
        txtPIN.grabFocus();
    }

    /**
     * Decrypts args[1] with the public key and appends ",0" before splitting. For "T,X,K,D" this
     * gives [T,X,K,D,0]. Field 0 must equal args[0], and field 3 must equal the Base64 SHA-1 of
     * args[0] + "," + args[2]. With only three decrypted fields, field 3 becomes "0" and the
     * digest check fails. The returned array becomes PvarParam.
     */
    public String[] getParam(String[] args) throws Exception {
        // This exact value is rejected as an expired token before any decryption is attempted.
        if (args[1].equals("A1A2A3")) {
            throw new Exception("ERROR: El token ha expirado");
        }
        AsymmetricKeyParameter k = Criptografia.RSA_getPublicKey();
        String[] LvarData = (Criptografia.RSA_decrypt(args[1], k) + ",0").split(",");
        if (!LvarData[0].equals(args[0])) {
            throw new Exception("ERROR: No se pudo desencriptar el Token");
        }
        if (args.length < 3 || LvarData.length < 4) {
            throw new Exception("ERROR: No se envio el XML");
        }
        String LvarXML = args[0] + "," + args[2];
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        String LvarDigest = Criptografia.byteArrayToBase64(sha1.digest(LvarXML.getBytes()));
        if (!LvarDigest.equals(LvarData[3])) {
            throw new Exception("ERROR: No se pudo desencriptar el XML");
        }
        PvarTipoMSG = args[5];
        // An "ARRAY:" prefix puts the rest of the argument into the list mode of sbFirmar. The
        // single-document fields are cleared, and the view button is disabled because there is no
        // single document to show.
        if (args[2].startsWith("ARRAY:")) {
            PvarARR = args[2].substring(6);
            PvarBtnVer = false;
            if (PvarTipoMSG.equals("XML")) {
                PvarXML = "";
            } else if (PvarTipoMSG.equals("PDF")) {
                PvarPDF = null;
            } else {
                throw new Exception("No se puede firmar un mensaje diferente a XML o PDF");
            }
        } else {
            PvarARR = "";
            PvarBtnVer = args[3].equals("1");
            if (PvarTipoMSG.equals("XML")) {
                PvarXML = Criptografia.zipDecompressToString(args[2]);
            } else if (PvarTipoMSG.equals("PDF")) {
                PvarPDF = Criptografia.zipDecompressToByteArray(args[2]);
            } else {
                throw new Exception("No se puede firmar un mensaje diferente a XML o PDF");
            }
        }
        lblTitulo.setText(args[6]);
        btnVer.setText("Ver " + PvarTipoMSG);
        return LvarData;
    }

    /**
     * Runs on the event thread. With an empty PIN it only refocuses the field, so pressing Enter
     * does nothing. Otherwise it locks the form, shows the bar and starts the worker.
     */
    private void btnFirmar() {
        try {
            setVisible(true);
            txtPIN.grabFocus();
            if (txtPIN.getPassword().length == 0) {
                return;
            }

            txtPIN.setEditable(false);
            btnFirmar.setVisible(false);
            btnVer.setVisible(false);
            btnCancelar.setVisible(false);
            barActivo.setVisible(true);

            // PvarActive is cleared before the thread starts, so a timeout that fires during a
            // slow signature finds it false and leaves the form alone.
            char[] LvarPIN = txtPIN.getPassword();
            PvarActive = false; // ya se digitó el PIN: el timeout no interrumpe la firma
            new Thread(new FirmarAsinc(this, LvarPIN)).start();
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        }
    }

    /**
     * Carries the PIN off the event thread. obj is the form itself, so sbFirmar receives the same
     * instance as both receiver and argument.
     */
    private class FirmarAsinc implements Runnable {

        char[] pin;
        FirmarMensaje obj;

        public FirmarAsinc(FirmarMensaje pOBJ, char[] pPIN) {
            pin = pPIN;
            obj = pOBJ;
        }

        @Override
        public void run() {
            obj.sbFirmar(obj, pin);
        }
    }
    private static final Logger LOGGER = Logger.getLogger("com.soin.firmaDigital.FirmarMensaje");

    /**
     * Runs on the worker thread. It picks the dummy path, or reads the certificate chain and then
     * signs a list, a URL batch or a single document. The result is delivered by web or by the
     * local holder. The finally block always logs out the card, clears PvarActive and disposes the
     * frame, after success as well as after failure.
     */
    private void sbFirmar(FirmarMensaje pOBJ, char[] pPin) {
        X509Certificate LvarCertificadoUsuario = null;
        X509Certificate[] LvarCadenaCertificados = null;
        String LvarData = "";
        try {
            String LvarSignedZIP = "";
            // The dummy path compresses the unsigned PDF, appends two fixed comma-separated fields
            // and wraps it in a JWT. It sends only when idProcess is non-zero or verification is
            // off; otherwise nothing is sent and the frame just closes.
            if (isDummyProcess) {
                LvarSignedZIP = Criptografia.zipCompress(PvarPDF);
                LvarSignedZIP += ",UOPEJRN135143436130151,UIOWQEOIUQWHWQEBNKQWN90879012737909709090";
                LvarData = Criptografia.createJWT(LvarSignedZIP, true);
                if (PvarIdProcces != 0) {
                    doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData + "&idProcess=" + PvarIdProcces, false);

                } else if (!PvarMakeVerificationToServer) {
                    doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData, false);
                }

            } else {

                // A null chain means the card refused the PIN. The cache is cleared so the bad PIN
                // is not remembered. The message starts with "ERROR", so sendErrorAndExit passes
                // it through unchanged.
                LvarCadenaCertificados = PvarSmartCard.readData(pPin, PvarParam[2]);
                if (LvarCadenaCertificados == null) {
                    Cache.clearPIN();
                    throw new Exception("ERROR: PIN incorrecto");
                }
                // The PIN is cached only after the card has accepted it.
                Cache.storePIN(pOBJ.txtPIN, pOBJ.cboCache);

                // The first certificate of the chain is the signer's. It is embedded and used for
                // the outer signature below.
                LvarCertificadoUsuario = LvarCadenaCertificados[0];
                if (!PvarARR.equals("")) {
                    LvarSignedZIP = "ARRAY:";
                    String[] LvarARR = PvarARR.split("\u001E");
                    for (int i = 0; i < LvarARR.length; i++) {
                        if (!LvarSignedZIP.equals("ARRAY:")) {
                            LvarSignedZIP += "\u001E";
                        }
                        if (PvarTipoMSG.equals("XML")) {
                            String LvarXML = Sign_XAdES.sign_xml_string(
                                    Criptografia.zipDecompressToString(LvarARR[i]),
                                    pPin,
                                    PvarSmartCard.getAlias(),
                                    SignaturePackaging.ENVELOPED, true, SignatureLevel.XAdES_BASELINE_LT,
                                    "Firmado por");
                            LvarSignedZIP += Criptografia.zipCompress(LvarXML);
                        } else if (PvarTipoMSG.equals("PDF")) {
                            byte[] LvarPDF = Sign_PAdES.sign_pdf_ByteArray(
                                    Criptografia.zipDecompressToByteArray(LvarARR[i]),
                                    pPin,
                                    PvarSmartCard.getAlias(),
                                    SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_LT,
                                    "Firmado por");
                            LvarSignedZIP += Criptografia.zipCompress(LvarPDF);
                        } else {
                            throw new Exception("No se ha implementado la firma de un mensaje diferente a XML o PDF");
                        }
                    }
                } else if (PvarARRUrls != null && PvarARRUrls.length > 0) {
                    PvarActive = false;
                    int procesando = 1;
                    for (int i = 0; i < PvarARRUrls.length - 1; i += 2) {
                        String routeLink = PvarARRUrls[i + 1];
                        // A non-numeric id throws and ends the batch through sendErrorAndExit.
                        // Files uploaded before it stay uploaded.
                        int idFile = Integer.parseInt(PvarARRUrls[i]);
                        URL url = new URL(routeLink);
                        // The whole file is read into memory in 128 KiB chunks before signing.
                        InputStream in = new BufferedInputStream(url.openStream());
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[131072];
                        int n = 0;

                        while (-1 != (n = in.read(buf))) {
                            out.write(buf, 0, n);
                        }
                        out.close();
                        in.close();
                        byte[] response = out.toByteArray();

                        byte[] LvarPDF = Sign_PAdES.sign_pdf_ByteArray(
                                response,
                                pPin,
                                PvarSmartCard.getAlias(),
                                SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_LT,
                                "Firmado por");
                        LvarSignedZIP = Criptografia.zipCompress(LvarPDF);
                        LvarData = Criptografia.createJWT(LvarSignedZIP, true);

                        doHTTP(urlUploadPDF + "?METHOD=sendData&token=" + PvarParam[0] + "&idFile=" + idFile + "&tokenUpload=" + PvarTokenUpload + "&signedMSG=" + LvarData, false);
                        doHTTP(PvarWS + "?METHOD=sendMsg&token=" + PvarParam[0] + "&MSG=" + URLEncoder.encode("Firmando " + procesando, "UTF-8"), true);
                        procesando++;
                    }
                } else {
                    if (PvarTipoMSG.equals("XML")) {
                        String LvarXML = Sign_XAdES.sign_xml_string(
                                PvarXML,
                                pPin,
                                PvarSmartCard.getAlias(),
                                SignaturePackaging.ENVELOPED, true, SignatureLevel.XAdES_BASELINE_LT,
                                "Firmado por");
                        LvarSignedZIP = Criptografia.zipCompress(LvarXML);
                    } else if (PvarTipoMSG.equals("PDF")) {
                        byte[] LvarPDF = Sign_PAdES.sign_pdf_ByteArray(
                                PvarPDF,
                                pPin,
                                PvarSmartCard.getAlias(),
                                SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_LT,
                                "Firmado por");
                        LOGGER.log(Level.INFO, "sbFirmar 646");
                        LvarSignedZIP = Criptografia.zipCompress(LvarPDF);
                    } else {
                        throw new Exception("No se ha implementado la firma de un mensaje diferente a XML o PDF");
                    }
                }

                // Web delivery first signs "token,hexCert,signedZip" with the card's private key.
                // The algorithm is named by the certificate's own signature algorithm.
                if (PvarIsWeb) {
                    String LvarSigning =
                            PvarParam[0] + ","
                            + Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded()) + ","
                            + LvarSignedZIP;
                    PrivateKey LvarKey = PvarSmartCard.getPrivateKey(pPin);
                    String LvarDigitalSignatureAlgorithm = LvarCertificadoUsuario.getSigAlgName();
                    Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
                    LvarDSA.initSign(LvarKey);
                    LvarDSA.update(LvarSigning.getBytes());
                    byte[] LvarFirma = LvarDSA.sign();

                    LOGGER.log(Level.INFO, "Firmando");
                    LOGGER.log(Level.INFO, "Ingresa a Web");
                    // "isEspecial" is set by frmLoadEspecial and frmLoadDummy, and selects
                    // JWT-based delivery. The subject DN, wrapped in a JWT, is prepared for the
                    // userSigned parameter.
                    if (PvarParam[1].equals("isEspecial")) {
                        String LvarDataUser = LvarCertificadoUsuario.getSubjectX500Principal().toString();
                        LvarDataUser = Criptografia.createJWT(LvarDataUser, true);
                        if ((PvarTipoMSG.equals("XML") || PvarTipoMSG.equals("XMLArray")) && PvarARR.equals("")) { // una lista (ARRAY:) va como la de PDF
                            String XML_Decompress = Criptografia.zipDecompressToString(LvarSignedZIP);
                            XML_Decompress += ","
                                    + Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded()) + ","
                                    + Criptografia.byteArrayToHexString(LvarFirma);
                            LvarData = Criptografia.createJWT(XML_Decompress, true);
                            LOGGER.log(Level.INFO, "obteniendo certificados");
                            LOGGER.log(Level.INFO, Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded()));
                            // Delivery choice, the same as in the other branches: a non-zero
                            // idProcess wins, verification switched off sends only signedMSG, and
                            // otherwise userSigned is added.
                            if (PvarIdProcces != 0) {

                                doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData + "&idProcess=" + PvarIdProcces, false);

                            } else if (!PvarMakeVerificationToServer) {

                                doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData, false);
                            } else {

                                doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData + "&userSigned=" + LvarDataUser, false);
                            }

                        } else if (PvarTipoMSG.equals("PvarARRUrls")) {
                            LvarData = "finish";
                            doHTTP(PvarWS + "?METHOD=sendMsg&token=" + PvarParam[0] + "&MSG=" + URLEncoder.encode(LvarData, "UTF-8"), true);
                        } else {
                            // PDFs and lists stay zipped, with the hex certificate and hex
                            // signature appended as comma-separated fields before the JWT is
                            // built.
                            LvarSignedZIP += ","
                                    + Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded()) + ","
                                    + Criptografia.byteArrayToHexString(LvarFirma);
                            LvarData = Criptografia.createJWT(LvarSignedZIP, true);

                            if (PvarIdProcces != 0) {

                                doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData + "&idProcess=" + PvarIdProcces, false);

                            } else if (!PvarMakeVerificationToServer) {

                                doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData, false);
                            } else {

                                doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData + "&userSigned=" + LvarDataUser, false);
                            }
                        }
                    } else {
                        // frmLoad web mode: token, certificate and signature are AES-encrypted
                        // with PvarSKey, the key delivered in initTokenJWS. The signed document
                        // travels URL-encoded beside them.
                        LvarData = PvarParam[0] + ","
                                + Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded()) + ","
                                + Criptografia.byteArrayToHexString(LvarFirma);
                        LvarData = Criptografia.AES_encrypt(LvarData, PvarSKey);
                        doHTTP(
                                PvarWS + "?METHOD=sendData&token="
                                + PvarParam[0] + "&data="
                                + LvarData + "&signedMSG="
                                + URLEncoder.encode(LvarSignedZIP, "UTF-8"),
                                false);
                    }
                } else {
                    // Local mode signs the SHA-256 bytes of "token,zippedCert", not the text
                    // itself. The holder receives
                    // "token,zippedCert,zippedSignature,type,signedZip" and status "OK".
                    String LvarSigning =
                            PvarParam[0] + ","
                            + Criptografia.zipCompress(LvarCertificadoUsuario.getEncoded());

                    MessageDigest LvarSHA256 = MessageDigest.getInstance("SHA-256");
                    byte[] LvarHash = LvarSHA256.digest(LvarSigning.getBytes());
                    String LvarDigitalSignatureAlgorithm = LvarCertificadoUsuario.getSigAlgName();
                    Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
                    PrivateKey LvarKey = PvarSmartCard.getPrivateKey(pPin);
                    LvarDSA.initSign(LvarKey);
                    LvarDSA.update(LvarHash);
                    byte[] LvarFirma = LvarDSA.sign();

                    PvarServerLocalResp.PvarRespuesta =
                            LvarSigning + ","
                            + Criptografia.zipCompress(LvarFirma) + ","
                            + PvarTipoMSG + ","
                            + LvarSignedZIP;
                    PvarServerLocalResp.PvarSts = "OK";
                    PvarServerLocalResp = null;
                }
            }
        } catch (Exception e) {
            // Failures on the worker thread end in sendErrorAndExit. The finally block then finds
            // the card already nulled and disposes the frame again.
            LOGGER.log(Level.SEVERE, e.getMessage());
            e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        } finally {
            LvarCertificadoUsuario = null;
            LvarCadenaCertificados = null;
            if (PvarSmartCard != null) {
                PvarSmartCard.logout();
                PvarSmartCard = null;
            }
            PvarActive = false;
            dispose();
        }
    }

    /**
     * XML is tidied before viewing. Tabs become three spaces, each pass collapses one pair of
     * newlines, and a four-space indent before "<" drops to three, so "\t<a>" becomes "   <a>". A
     * PDF goes to the viewer unchanged.
     */
    private void btnVer() {
        try {
            if (PvarTipoMSG.equals("XML")) {
                String LvarDocOri = PvarXML;

                LvarDocOri = LvarDocOri.replaceAll("\t", "   ");
                LvarDocOri = LvarDocOri.replaceAll("\n\n", "\n");
                LvarDocOri = LvarDocOri.replaceAll("    <", "   <");

                new FirmarMensaje_Ver_XML(this, LvarDocOri);
            } else if (PvarTipoMSG.equals("PDF")) {
                new FirmarMensaje_Ver_PDF(this, PvarPDF);
            } else {
                new Exception("No se ha implementado la firma de mensajes que no sean XML o PDF");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void btnCancel() {
        sendErrorAndExit("No se digitó el PIN");
    }

    /**
     * Static and shared by every caller. A GET sends the whole URL. A POST splits on "?", posting
     * element 1 as the form body to element 0. Both use a 10-second read timeout and browser-like
     * headers.
     */
    public static String doHTTP(String pURL, boolean pGet) throws Exception {
        HttpURLConnection LvarConn = null;
        BufferedReader br = null;
        OutputStream os = null;
        OutputStreamWriter ow = null;
        ByteArrayInputStream bis = null;

        try {
            // The query string carries tokens and signed data, so only the address is logged
            LOGGER.log(Level.INFO, "URL  " + pURL.split("\\?")[0]);
            if (pGet) {
                URL LvarURL = new URL(pURL);
                LvarConn = (HttpURLConnection) LvarURL.openConnection();
                LvarConn.setReadTimeout(10000);
                LvarConn.setRequestProperty("Connection", "keep-alive");
                LvarConn.setRequestProperty("Cache-Control", "max-age=0");
                LvarConn.setRequestProperty("Upgrade-Insecure-Requests", "1");
                LvarConn.setRequestProperty("OriginURL", "https://local-signer.example");
                LvarConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
                LvarConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                LvarConn.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
                LvarConn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
                LvarConn.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
                LvarConn.setRequestMethod("GET");
            } else {
                String[] LvarUrlArray = pURL.split("\\?");
                pURL = LvarUrlArray[0];
                String LvarParams = LvarUrlArray[1];
                URL LvarURL = new URL(pURL);
                LvarConn = (HttpURLConnection) LvarURL.openConnection();

                LvarConn.setReadTimeout(10000);
                LvarConn.setDoInput(true);
                LvarConn.setDoOutput(true);
                LvarConn.setUseCaches(false);

                LvarConn.setRequestProperty("Connection", "keep-alive");
                LvarConn.setRequestProperty("Cache-Control", "max-age=0");
                LvarConn.setRequestProperty("Upgrade-Insecure-Requests", "1");
                LvarConn.setRequestProperty("OriginURL", "https://local-signer.example");
                LvarConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
                LvarConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                LvarConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                LvarConn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
                LvarConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                LvarConn.setRequestProperty("Content-Length", Integer.toString(LvarParams.length()));
                LvarConn.setRequestMethod("POST");

                os = LvarConn.getOutputStream();
                bis = new ByteArrayInputStream(LvarParams.getBytes("UTF-8"));
                byte[] buffer = new byte[4000];
                int bytesRead;
                while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                bis.close();
                bis = null;

                os.close();
                os = null;
            }

            // For a POST the request has already been sent while the body was written, so this
            // call matters mainly for the GET path.
            LvarConn.connect();

            // The reply is decoded according to Content-Encoding: none, gzip or deflate. Any other
            // encoding throws with the encoding's name.
            if (LvarConn.getContentEncoding() == null) {
                br = new BufferedReader(new InputStreamReader(LvarConn.getInputStream(), "utf-8"));
            } else if (LvarConn.getContentEncoding().equals("gzip")) {
                br = new BufferedReader(new InputStreamReader(new GZIPInputStream(LvarConn.getInputStream()), "utf-8"));
            } else if (LvarConn.getContentEncoding().equals("deflate")) {
                br = new BufferedReader(new InputStreamReader(new InflaterInputStream(LvarConn.getInputStream()), "utf-8"));
            } else {
                throw new Exception("El ContentEncoding enviado por el Server no es soportado: "
                        + LvarConn.getContentEncoding());
            }
            String LvarRes = "";
            String LvarLin = "";
            // Lines are joined with "\n" and no trailing newline, so "OK\n12\n" becomes "OK\n12".
            while ((LvarLin = br.readLine()) != null) {
                if (!LvarRes.equals("")) {
                    LvarRes += "\n";
                }
                LvarRes += LvarLin;
            }
            // Any reply not starting with "OK" is thrown as the exception message.
            // sendErrorAndExit later prefixes it with "ERROR: " unless it already starts with
            // "ERROR".
            if (!LvarRes.startsWith("OK")) {
                throw new Exception(LvarRes);
            }
            return LvarRes;
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (os != null) {
                os.close();
            }
            if (ow != null) {
                ow.close();
            }
            if (LvarConn != null) {
                LvarConn.disconnect();
            }
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Called from the event thread, the loaders, the worker and the Timeout thread. "PIN" becomes
     * "ERROR: PIN", "ERROR: x" stays unchanged and null becomes "ERROR: null". The modal dialog
     * blocks the calling thread until it is dismissed, and only then is the web error sent.
     */
    private void sendErrorAndExit(String pMSG) {
        String LvarMSG;
        if (pMSG != null && pMSG.startsWith("ERROR")) {
            LvarMSG = pMSG;
        } else {
            LvarMSG = "ERROR: " + pMSG;
        }
        PvarCargando.setVisible(false);
        setVisible(false);
        // In local mode the error takes the single holder write and releases the holder.
        if (!PvarIsWeb) {
            PvarServerLocalResp.PvarRespuesta = LvarMSG;
            PvarServerLocalResp.PvarSts = "ERROR";
            PvarServerLocalResp = null;
        }

        JOptionPane.showMessageDialog(null, LvarMSG);
        // PvarERR is still false on the first report, so sendError is sent once. It is set just
        // after, so a repeat in the same flow skips HTTP. A failed report is only printed.
        if (PvarIsWeb && !PvarERR) {
            try {
                doHTTP(PvarWS + "?METHOD=sendError&token=" + PvarTKN + "&MSG=" + URLEncoder.encode(LvarMSG, "UTF-8"), true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        PvarERR = true;
        if (PvarSmartCard != null) {
            PvarSmartCard.logout();
            PvarSmartCard = null;
        }
        PvarActive = false;
        dispose();
    }

    /**
     * Waits 180000 ms, which is three minutes. If the form is still waiting for a PIN, it reports
     * the expiry. If the sleep is interrupted or the report throws, it only logs out the card and
     * disposes the frame.
     */
    private static class Timeout implements Runnable {

        private FirmarMensaje LvarTH;
        private String LvarWS;

        public Timeout(FirmarMensaje form, String ws) {
            LvarTH = form;
            LvarWS = ws;
        }

        public void run() {
            try {
                Thread.sleep(180000);
                if (LvarTH.PvarActive) {
                    LvarTH.sendErrorAndExit("Expiró tiempo permitido para digitar el PIN");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (LvarTH.PvarSmartCard != null) {
                    LvarTH.PvarSmartCard.logout();
                    LvarTH.PvarSmartCard = null;

                }
                LvarTH.PvarActive = false;

                LvarTH.dispose();
            }
        }
    }

    /**
     * Loads from a JWT string. The "iss" claim chooses how the accessToken is decrypted; external
     * applications skip it. The decrypted token is then decoded again, and a failure there is
     * reported as expiry. LvarMensajeError is updated before each step, so a failure before
     * usarOtroMensaje is set reports the step that broke, for example a missing "token" claim.
     */
    private void frmLoadEspecial(String args, Boolean isSOIN) throws Exception {
        PvarActive = true;
        PvarCargando = new frmCargando();
        PvarCargando.setLocationRelativeTo(null);
        PvarCargando.setVisible(true);
        Boolean usarOtroMensaje = false;
        String LvarMensajeError = "";
        String LvarTipoDocumento = "";
        if (AAA_Version.estaJavaNoCertificado()) {
            JOptionPane.showMessageDialog(this, AAA_Version.getJavaError());
            System.exit(-1);
        }
        // Set before the try, so it also decides whether initTokenJWS is called below and which
        // delivery form sbFirmar uses.
        PvarMakeVerificationToServer = isSOIN;
        try {
            LvarMensajeError = "ERROR: Error al desencrytar el JWT del data.";
            Map<String, Claim> DecodeData = Criptografia.decodeJWT(args, true);
            LvarMensajeError = "ERROR: El formato del accessToken es invalido.";
            String accessTokenDecode = "";
            if (DecodeData.get("iss").asString().equals("externalApplication")) {
                isExternalApplication = true;
                btnAbout.setVisible(false);
            } else if (DecodeData.get("iss").asString().equals("rxFirmaInterno")) {
                LvarMensajeError = "ERROR: El JWT del data no tiene el parametro accessToken.";
                String accessToken = DecodeData.get("accessToken").asString();
                String KeyData = "REPLACE_WITH_NODE_ACCESS_KEY_HEX";
                accessTokenDecode = Criptografia.decryptNode(accessToken, KeyData);
            } else {
                LvarMensajeError = "ERROR: El JWT del data no tiene el parametro accessToken.";
                String accessToken = DecodeData.get("accessToken").asString();
                String KeyData = "REPLACE_WITH_ACCESS_KEY_HEX";
                accessTokenDecode = Criptografia.AES_decrypt(accessToken, KeyData);
            }
            if (!isExternalApplication) {
                LvarMensajeError = "ERROR: El accessToken ha expirado.";
                Criptografia.decodeJWT(accessTokenDecode, false);
            }
            LvarMensajeError = "ERROR: El formato del JWT es invalido, faltan parametros";
            // The numeric "token" claim becomes both PvarParam[0] and PvarTKN.
            String tokenTime = DecodeData.get("token").as(Long.class).toString();
            PvarParam = new String[3];
            PvarParam[0] = tokenTime;
            PvarParam[1] = "isEspecial";
            PvarParam[2] = "LlaveDeFirma";
            PvarTKN = tokenTime;
            PvarWS = DecodeData.get("url").asString();
            // English claim names are preferred: "title" over "titulo", and "type" over "tipo".
            if (DecodeData.get("title") != null) {
                lblTitulo.setText(DecodeData.get("title").asString());
            } else {
                lblTitulo.setText(DecodeData.get("titulo").asString());
            }
            if (DecodeData.get("type") != null) {
                LvarTipoDocumento = DecodeData.get("type").asString();
            } else {
                LvarTipoDocumento = DecodeData.get("tipo").asString();
            }
            if (DecodeData.get("idProcess") != null) {
                PvarIdProcces = DecodeData.get("idProcess").asInt();
            }

            // "XML" takes the xml claim as plain text, while "PDF" unzips the pdf claim.
            // "PDFarray" and "XMLarray" fill the list, and "PvarARRUrls" fills the id/URL pairs
            // plus the upload endpoint and token. Any other type leaves PvarTipoMSG empty, so
            // sbFirmar throws when signing.
            if (LvarTipoDocumento.equals("XML")) {
                PvarTipoMSG = "XML";
                LvarMensajeError = "ERROR: El XML no se pudo obtener";
                PvarXML = DecodeData.get("xml").asString();
            } else if (LvarTipoDocumento.equals("PDF")) {
                PvarARR = "";
                PvarTipoMSG = "PDF";
                LvarMensajeError = "ERROR: No se pudo descodear el pdf";
                PvarPDF = Criptografia.zipDecompressToByteArray(DecodeData.get("pdf").asString());
            } else if (LvarTipoDocumento.equals("PDFarray")) {
                PvarARR = DecodeData.get("array").asString();
                PvarPDF = null;
                PvarTipoMSG = "PDF";
            } else if (LvarTipoDocumento.equals("PvarARRUrls")) {
                PvarARR = "";
                PvarARRUrls = DecodeData.get("arrayLote").asArray(String.class);
                PvarPDF = null;
                PvarTipoMSG = "PvarARRUrls";
                PvarTokenUpload = DecodeData.get("tokenUpload").asString();
                urlUploadPDF = DecodeData.get("urlUploadPDF").asString();
            } else if (LvarTipoDocumento.equals("XMLarray")) {
                PvarARR = DecodeData.get("array").asString();
                PvarTipoMSG = "XML";
                PvarXML = "";
            }
            // From here on, errors report the exception's own message instead of the staged text.
            usarOtroMensaje = true;
            // In this mode the view button is always hidden, whatever the type.
            PvarBtnVer = false;
            btnVer.setText("Ver " + LvarTipoDocumento);
            // Started once PvarWS and PvarParam exist, because its URL needs both.
            new Thread(new Timeout(this, PvarWS + "?METHOD=sendError&token=" + PvarParam[0])).start();

            // With verification on, the service must answer "OK" to initTokenJWS or loading stops.
            if (PvarMakeVerificationToServer) {
                String dataToEncript = "{iss:'firmadigital',verify:true}";
                String LvarData = Criptografia.createJWT(dataToEncript, true);
                doHTTP(PvarWS + "?METHOD=initTokenJWS&token=" + PvarParam[0] + "&data=" + LvarData, true);
            }
            PvarSmartCard = new SmartCard();
            char[] LvarVerificarConeccion = {'*', '*', '*', '*'};
            PvarSmartCard.readData(LvarVerificarConeccion, "");
        } catch (Exception e) {
            e.printStackTrace();

            if (usarOtroMensaje) { // ya se leyó el JWT: el error es del servidor o de la tarjeta
                sendErrorAndExit(e.getMessage());
            } else {
                sendErrorAndExit(LvarMensajeError);
            }

        }
        if (PvarERR) {
            PvarERR = false;
            return;
        }
        pack();
        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(btnFirmar);
        barActivo.setVisible(false);
        Rectangle r1 = getBounds();
        Rectangle r2 = btnFirmar.getBounds();
        r1.height = r2.y + (int) Math.round(r2.height * 2.5);
        setBounds(r1);
        Cache.clearPIN();
        Cache.setPIN_and_Cache(txtPIN, cboCache);
        btnVer.setVisible(PvarBtnVer);
        PvarCargando.setVisible(false);
        setVisible(true);
        txtPIN.grabFocus();
    }

    /**
     * Parses the JWT exactly like frmLoadEspecial but sets isDummyProcess, never opens the card
     * and never calls initTokenJWS. PvarMakeVerificationToServer stays true here, so sbFirmar's
     * dummy branch sends only when the JWT carries a non-zero idProcess.
     */
    private void frmLoadDummy(String args) throws Exception {
        PvarActive = true;
        PvarCargando = new frmCargando();
        PvarCargando.setLocationRelativeTo(null);
        PvarCargando.setVisible(true);
        Boolean usarOtroMensaje = false;
        String LvarMensajeError = "";
        String LvarTipoDocumento = "";
        isDummyProcess = true;
        if (AAA_Version.estaJavaNoCertificado()) {
            JOptionPane.showMessageDialog(this, AAA_Version.getJavaError());
            System.exit(-1);
        }
        try {
            LvarMensajeError = "ERROR: Error al desencrytar el JWT del data.";
            Map<String, Claim> DecodeData = Criptografia.decodeJWT(args, true);
            LvarMensajeError = "ERROR: El formato del accessToken es invalido.";
            String accessTokenDecode = "";
            if (DecodeData.get("iss").asString().equals("externalApplication")) {
                isExternalApplication = true;
                btnAbout.setVisible(false);
            } else if (DecodeData.get("iss").asString().equals("rxFirmaInterno")) {
                LvarMensajeError = "ERROR: El JWT del data no tiene el parametro accessToken.";
                String accessToken = DecodeData.get("accessToken").asString();
                String KeyData = "REPLACE_WITH_NODE_ACCESS_KEY_HEX";
                accessTokenDecode = Criptografia.decryptNode(accessToken, KeyData);
            } else {
                LvarMensajeError = "ERROR: El JWT del data no tiene el parametro accessToken.";
                String accessToken = DecodeData.get("accessToken").asString();
                String KeyData = "REPLACE_WITH_ACCESS_KEY_HEX";
                accessTokenDecode = Criptografia.AES_decrypt(accessToken, KeyData);
            }
            if (!isExternalApplication) {
                LvarMensajeError = "ERROR: El accessToken ha expirado.";
                Criptografia.decodeJWT(accessTokenDecode, false);
            }
            LvarMensajeError = "ERROR: El formato del JWT es invalido, faltan parametros";
            String tokenTime = DecodeData.get("token").as(Long.class).toString();
            PvarParam = new String[3];
            PvarParam[0] = tokenTime;
            PvarParam[1] = "isEspecial";
            PvarParam[2] = "LlaveDeFirma";
            PvarTKN = tokenTime;
            PvarWS = DecodeData.get("url").asString();
            if (DecodeData.get("title") != null) {
                lblTitulo.setText(DecodeData.get("title").asString());
            } else {
                lblTitulo.setText(DecodeData.get("titulo").asString());
            }
            if (DecodeData.get("type") != null) {
                LvarTipoDocumento = DecodeData.get("type").asString();
            } else {
                LvarTipoDocumento = DecodeData.get("tipo").asString();
            }
            if (DecodeData.get("idProcess") != null) {
                PvarIdProcces = DecodeData.get("idProcess").asInt();
            }

            if (LvarTipoDocumento.equals("XML")) {
                PvarTipoMSG = "XML";
                LvarMensajeError = "ERROR: El XML no se pudo obtener";
                PvarXML = DecodeData.get("xml").asString();
            } else if (LvarTipoDocumento.equals("PDF")) {
                PvarARR = "";
                PvarTipoMSG = "PDF";
                LvarMensajeError = "ERROR: No se pudo descodear el pdf";
                PvarPDF = Criptografia.zipDecompressToByteArray(DecodeData.get("pdf").asString());
            } else if (LvarTipoDocumento.equals("PDFarray")) {
                PvarARR = DecodeData.get("array").asString();
                PvarPDF = null;
                PvarTipoMSG = "PDF";
            } else if (LvarTipoDocumento.equals("PvarARRUrls")) {
                PvarARR = "";
                PvarARRUrls = DecodeData.get("arrayLote").asArray(String.class);
                PvarPDF = null;
                PvarTipoMSG = "PvarARRUrls";
                PvarTokenUpload = DecodeData.get("tokenUpload").asString();
                urlUploadPDF = DecodeData.get("urlUploadPDF").asString();
            } else if (LvarTipoDocumento.equals("XMLarray")) {
                PvarARR = DecodeData.get("array").asString();
                PvarTipoMSG = "XML";
                PvarXML = "";
            }
            usarOtroMensaje = true;
            PvarBtnVer = false;
            btnVer.setText("Ver " + LvarTipoDocumento);
            new Thread(new Timeout(this, PvarWS + "?METHOD=sendError&token=" + PvarParam[0])).start();
        } catch (Exception e) {
            e.printStackTrace();

            if (usarOtroMensaje) { // ya se leyó el JWT: el error es del servidor o de la tarjeta
                sendErrorAndExit(e.getMessage());
            } else {
                sendErrorAndExit(LvarMensajeError);
            }

        }
        // Same exit as in the other loaders: after an error, the flag is reset and the form is
        // never shown.
        if (PvarERR) {
            PvarERR = false;
            return;
        }
        pack();
        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(btnFirmar);
        barActivo.setVisible(false);
        Rectangle r1 = getBounds();
        Rectangle r2 = btnFirmar.getBounds();
        r1.height = r2.y + (int) Math.round(r2.height * 2.5);
        setBounds(r1);
        Cache.clearPIN();
        Cache.setPIN_and_Cache(txtPIN, cboCache);
        btnVer.setVisible(PvarBtnVer);
        PvarCargando.setVisible(false);
        setVisible(true);
        txtPIN.grabFocus();
    }
}
