/*
 * Stand-in for the registration SDK, which can't be had here. It holds only the members that
 * RegStarter calls; no licence server answers, so no copy is ever registered.
 */
package Reg;

import javax.microedition.midlet.MIDlet;

public class Registrator {

    public Registrator(MIDlet midlet) {
    }

    /**
     * Returns "" when every "name,icon,class" entry is one of the suite's MIDlet-n attributes,
     * else a message naming the first entry the suite does not declare.
     */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] infos) {
        for (int i = 0; i < infos.length; i++) {
            boolean declared = false;
            String value;
            for (int n = 1; !declared && (value = midlet.getAppProperty("MIDlet-" + n)) != null; n++) {
                declared = infos[i].equals(value.trim());
            }
            if (!declared) return "not declared: " + infos[i];
        }
        return "";
    }

    public boolean isRegistered() {
        return false;
    }

    public int getDemoModeElapsed() {
        return 0;
    }
}
