/*
 * Shows a Swing form where the user picks a .pdf or .xml file, types the card PIN and chooses how
 * long it is remembered, then signs the file on a worker thread and reports the outcome in a
 * message box. main shows a loading window while Cache receives the PIN field and combo box, then
 * shows the form. Pressing Firmar copies the path and PIN, disables both buttons and shows the
 * busy bar before the worker calls sbFirmar. The worker disposes the window once the result dialog
 * closes, so each window makes at most one signing attempt. sbFirmar checks the file, tests the
 * PIN against the card, stores or clears the cached PIN, picks PAdES or XAdES by extension, and
 * logs out of the card on every path.
 */
package com.fd.firmaDigital;

import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Firma con la tarjeta un archivo .pdf o .xml escogido por el usuario y graba la copia firmada
 * (nombre_signed.pdf / nombre_signed.xml) junto al original. Server la inicia con la operación DocSign.
 */
public class FirmarArchivo extends JFrame {

    private JLabel lblTitulo = new JLabel("Firma de Archivo con FirmaDigital:");
    private JLabel btnAbout = new JLabel(" ? ");
    private JLabel lblArchivo = new JLabel("Archivo (.pdf o .xml):");
    private JTextField txtArchivo = new JTextField();
    private JButton btnBuscar = new JButton("Buscar...");
    private JLabel lblPIN = new JLabel("Favor digite el PIN de la Firma Digital:");
    private JPasswordField txtPIN = new JPasswordField();
    /**
     * The combo box is handed to Cache in main and in sbFirmar together with the PIN field, so its
     * options are read there rather than in this class.
     */
    private JComboBox<String> cboCache = new JComboBox<>(new String[]{"No Recordar", "Por 5 minutos", "Por 10 minutos", "Por 15 minutos"});
    private JButton btnFirmar = new JButton("Firmar");
    private JButton btnCancelar = new JButton("Cancelar");
    private JProgressBar barActivo = new JProgressBar();
    /**
     * Set only by main: the loading window shown while Cache works on the fields, disposed just
     * before the form appears.
     */
    private frmCargando PvarCargando = null;

    public FirmarArchivo() {
        try {
            // Failure to set the look and feel is ignored, so the form still opens with the
            // default look.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }
        setTitle("FirmaDigital");
        // Closing the window disposes only this frame; it does not call System.exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(new java.awt.Color(213, 229, 252));
        lblTitulo.setFont(new java.awt.Font("Verdana", 1, 12));
        btnAbout.setBorder(BorderFactory.createBevelBorder(0));
        txtArchivo.setColumns(30);
        cboCache.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Indeterminate with its own text, and hidden until btnFirmar starts the signing work.
        barActivo.setIndeterminate(true);
        barActivo.setString("Firmando...");
        barActivo.setStringPainted(true);
        barActivo.setVisible(false);

        btnAbout.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // The about dialog is modal and shows itself from its constructor, so this call
                // returns only after it is closed.
                new Ver_Licencias(FirmarArchivo.this);
            }
        });
        btnBuscar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBuscar();
            }
        });
        btnFirmar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFirmar();
            }
        });
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Cancel is disabled while signing runs, so this button cannot dispose the window
                // mid-signature.
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // One left-aligned column. The PIN field is fixed at 86 px, and the busy bar may stretch
        // to Short.MAX_VALUE so it fills the width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblTitulo)
                        .addComponent(btnAbout))
                .addComponent(lblArchivo)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(txtArchivo)
                        .addComponent(btnBuscar))
                .addComponent(lblPIN)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                        .addComponent(cboCache, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                        .addComponent(btnFirmar)
                        .addComponent(btnCancelar))
                .addComponent(barActivo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        // Rows run top to bottom, each pair aligned on its baseline; the busy bar keeps a fixed
        // height of 22 px.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblTitulo)
                        .addComponent(btnAbout))
                .addComponent(lblArchivo)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtArchivo)
                        .addComponent(btnBuscar))
                .addComponent(lblPIN)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtPIN)
                        .addComponent(cboCache))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnFirmar)
                        .addComponent(btnCancelar))
                .addComponent(barActivo, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE));
        // Pressing Enter in any field triggers Firmar.
        getRootPane().setDefaultButton(btnFirmar);
        // pack fixes the frame size, which main needs before setLocationRelativeTo(null) can
        // center it.
        pack();
    }

    public static void main(String[] args) {
        FirmarArchivo LvarFirmar = new FirmarArchivo();
        // When the Java check fails the error is shown and the process exits with -1 before the
        // loading window ever appears.
        if (AAA_Version.estaJavaNoCertificado()) {
            JOptionPane.showMessageDialog(LvarFirmar, AAA_Version.getJavaError());
            System.exit(-1);
        }
        LvarFirmar.PvarCargando = new frmCargando();
        LvarFirmar.PvarCargando.setLocationRelativeTo(null);
        LvarFirmar.PvarCargando.setVisible(true);
        // clearPIN runs before setPIN_and_Cache receives the PIN field and combo box, so whatever
        // setPIN_and_Cache applies starts from a cleared PIN.
        Cache.clearPIN();
        Cache.setPIN_and_Cache(LvarFirmar.txtPIN, LvarFirmar.cboCache);
        LvarFirmar.setLocationRelativeTo(null);
        LvarFirmar.PvarCargando.dispose();
        LvarFirmar.setVisible(true);
    }

    private void btnBuscar() {
        JFileChooser LvarFC = new JFileChooser();
        // The filter only narrows the chooser; any path can still be typed, which is why sbFirmar
        // checks the extension again.
        LvarFC.setFileFilter(new FileNameExtensionFilter("Documentos PDF o XML", "pdf", "xml"));
        if (LvarFC.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            txtArchivo.setText(LvarFC.getSelectedFile().getAbsolutePath());
    }

    private void btnFirmar() {
        // With an empty path or PIN this returns silently: no message, and the buttons stay
        // enabled.
        if (txtArchivo.getText().length() == 0 || txtPIN.getPassword().length == 0)
            return;
        btnFirmar.setEnabled(false);
        btnCancelar.setEnabled(false);
        barActivo.setVisible(true);
        // Path and PIN are read on the event thread before the worker starts; the worker uses only
        // these copies.
        final String LvarArchivo = txtArchivo.getText();
        final char[] LvarPIN = txtPIN.getPassword();
        // Signing runs off the event thread, so the form stays responsive while the busy bar
        // animates.
        new Thread(new Runnable() {
            public void run() {
                String LvarResultado = sbFirmar(LvarArchivo, LvarPIN);
                barActivo.setVisible(false);
                JOptionPane.showMessageDialog(FirmarArchivo.this, LvarResultado);
                // showMessageDialog is modal, so the window is disposed only after the user closes
                // the result.
                dispose();
            }
        }).start();
    }

    /** Firma el archivo y devuelve el mensaje a mostrar: el resultado o el error */
    private String sbFirmar(String pArchivo, char[] pPIN) {
        // Created outside the try so that the finally block can log out even when a validation
        // step throws.
        SmartCard LvarSmartCard = new SmartCard();
        try {
            // Extension is the text after the last dot, lowercased: "/docs/Contrato.PDF" gives
            // "pdf". A path with no dot yields the whole lowercased path, which the extension
            // check rejects.
            String LvarExt = pArchivo.substring(pArchivo.lastIndexOf('.') + 1).toLowerCase();
            // Existence is tested before the extension, so a missing file reports "no existe" even
            // when its extension is also wrong.
            if (!new File(pArchivo).exists())
                throw new Exception("ERROR: Archivo no existe: " + pArchivo);
            if (!LvarExt.equals("pdf") && !LvarExt.equals("xml"))
                throw new Exception("ERROR: Sólo se pueden firmar archivos .pdf o .xml");
            // A null read of "LlaveDeFirma" is treated as a wrong PIN: the cached PIN is cleared
            // and nothing is written.
            if (LvarSmartCard.readData(pPIN, "LlaveDeFirma") == null) {
                Cache.clearPIN();
                throw new Exception("ERROR: PIN incorrecto");
            }
            // The PIN is stored only after the card has accepted it.
            Cache.storePIN(txtPIN, cboCache);
            // Output goes beside the input: "/tmp/factura.XML" becomes "/tmp/factura_signed.xml",
            // because the extension was lowercased.
            String LvarDestino = pArchivo.substring(0, pArchivo.lastIndexOf('.')) + "_signed." + LvarExt;
            String LvarResultado;
            // Both branches use enveloped packaging, baseline LT and the card's alias; only XAdES
            // takes the extra true flag.
            if (LvarExt.equals("pdf"))
                LvarResultado = Sign_PAdES.sign_pdf_file(pArchivo, LvarDestino, pPIN, LvarSmartCard.getAlias(),
                        SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_LT, "Firmado por");
            else
                LvarResultado = Sign_XAdES.sign_xml_file(pArchivo, LvarDestino, pPIN, LvarSmartCard.getAlias(),
                        SignaturePackaging.ENVELOPED, true, SignatureLevel.XAdES_BASELINE_LT, "Firmado por");
            // "OK" becomes a success message naming the output; any other string from the signer
            // is shown unchanged.
            return LvarResultado.equals("OK") ? "Archivo firmado: " + LvarDestino : LvarResultado;
        } catch (Exception e) {
            e.printStackTrace();
            // A message already starting with "ERROR" passes through; any other gets the prefix,
            // so every failure shown starts with "ERROR".
            return e.getMessage().startsWith("ERROR") ? e.getMessage() : "ERROR: " + e.getMessage();
        } finally {
            // Logout runs after success, after a thrown error, and after the early validation
            // failures.
            LvarSmartCard.logout();
        }
    }
}
