package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseExceptionDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Lets the user load a server certificate to trust for SSL connections. It
 * registers with the controller and asks for the certificate file on each
 * Load Cert event; the certificate is then trusted by the default SSL context
 * that later connections use.
 */
public class ExternalClientInstallCertDialog implements BaseEventListener
{
   private final ExternalClientController theController;

   /**
    * Constructor
    * @param controller the controller
    */
   public ExternalClientInstallCertDialog(ExternalClientController controller)
   {
      theController = controller;
      theController.addListener(this);
   }

   @Override
   public void handleEvent(BaseEvent evt)
   {
      if (!evt.isLoadCert())
      {
         return;
      }
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Load Certificate");
      if (chooser.showOpenDialog(theController.getFrame()) != JFileChooser.APPROVE_OPTION)
      {
         return;
      }
      try
      {
         installCertificate(chooser.getSelectedFile().getPath());
         JOptionPane.showMessageDialog(theController.getFrame(),
            "Certificate loaded from " + chooser.getSelectedFile().getName());
      }
      catch (Exception ex)
      {
         new BaseExceptionDialog(ex, "Unable to load certificate", theController);
      }
   }

   /**
    * Makes the default SSL context trust the certificate in the given file.
    */
   private static void installCertificate(String fileName) throws Exception
   {
      final Certificate certificate;
      InputStream in = new FileInputStream(fileName);
      try
      {
         certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
      finally
      {
         in.close();
      }

      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);
      trustStore.setCertificateEntry("server", certificate);

      TrustManagerFactory trustManagerFactory =
         TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);

      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trustManagerFactory.getTrustManagers(), null);
      SSLContext.setDefault(context);
   }
}
