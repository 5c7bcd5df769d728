/*
 * Stand-in for the registration SDK's registration thread, which can't be had here: it is
 * started for an unregistered copy and does nothing.
 */
package RegForms;

import javax.microedition.midlet.MIDlet;

import Reg.Registrator;

public class RegThread extends Thread {

    public RegThread(MIDlet midlet, Registrator registrator) {
    }

    public void run() {
    }
}
