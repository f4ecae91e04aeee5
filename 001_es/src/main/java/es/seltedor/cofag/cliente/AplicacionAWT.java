/*
 * Opens a 300 by 200 AWT window and disposes of it when the user closes it; main only constructs
 * the frame, because the constructor itself makes it visible.
 */
package es.seltedor.cofag.cliente;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AplicacionAWT extends Frame {

    final static int HOR_TAMANO = 300;
    final static int VER_TAMANO = 200;

    public AplicacionAWT() {

        super("Aplicación Java con AWT");
        pack();
        resize(HOR_TAMANO, VER_TAMANO);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        show();
    }

    public static void main(String args[]) {
        new AplicacionAWT();
    }
}
