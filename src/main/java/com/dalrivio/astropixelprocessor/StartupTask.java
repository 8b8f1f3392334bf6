/*
 * Runs startup: it constructs the application object and attaches one MainWindowListener to
 * mainFrame as window, state and focus listener. It warns when the raw-conversion library did not
 * load, then calls AppSetup.complete and starts a StartupWorker. Any Exception is printed and
 * skips the remaining steps.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JTextArea;

import unnamed.MainWindowListener;
import unnamed.StartupWorker;
import unnamed.WarningDialog;

class StartupTask implements Runnable {
    @Override
    public void run() {
        try {
            AstroPixelProcessor application = new AstroPixelProcessor();
            if(AstroPixelProcessor.startupFlag){}
            MainWindowListener windowListener = new MainWindowListener();
            // mainFrame is read only after the constructor above, so it must be set by then; if it
            // is null, the NullPointerException lands in the catch below.
            AstroPixelProcessor.mainFrame.addWindowListener(windowListener);
            AstroPixelProcessor.mainFrame.addWindowStateListener(windowListener);
            AstroPixelProcessor.mainFrame.addWindowFocusListener(windowListener);
            // After showWarning returns, startup still continues to AppSetup.complete and the
            // worker.
            if(!AstroPixelProcessor.libRawLoaded){
                JTextArea area = new JTextArea();
                area.append("Initializing Astro Pixel Processor 2.0.0-beta18 ..." + System.lineSeparator() +
                        System.lineSeparator() + "We are unable to load the LibRaw library for raw support for " + System.lineSeparator() +
                        "camera RAW (Canon, Nikon, Sony, etc) files... " +
                        System.lineSeparator() + System.lineSeparator() + "Please contact support at: " + System.lineSeparator() + System.lineSeparator() +
                        "support@northwind-labs.example" + System.lineSeparator() + System.lineSeparator() + "to report this issue." + System.lineSeparator() + System.lineSeparator() +
                        "Thank you very much," + System.lineSeparator() + "Northwind Labs");
                new WarningDialog().showWarning(area);
                windowListener = null;
                application = null;
            }
            AppSetup.complete();
            new StartupWorker().execute();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
