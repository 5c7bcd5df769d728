package unnamed;

import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {
    private static Registrator registrator = null;

    // Список опций для мидлета состоящих из
    // ДРУЖЕСТВЕННОЕ имя мидлета,ИКОНКА мидлета в виде PNG файла,
    // ПОЛНОЕ имя класса мидлета (application class)
    private static String midletInfo =
            "SkyForce,/icons/icon.png,engine.midlet.nokia7650.Start" ;


    public static void start(MIDlet mDlt) {

        boolean stt = true;

        String str;
        //Проверка безопасности
        if ((str = Registrator.CheckMidletsSecutiry(mDlt, new String[]{midletInfo})).compareTo("") == 0) {
            // Если стартуем регистратор...
            registrator = new Registrator(mDlt);
        } else stt = false;

        //Если регистратор создан, идём дальше
        if (stt) {
            //Создаём поток регистрации
            RegThread rThr = new RegThread(mDlt, registrator);

            //Запускаем поток, если демо-срок меньше 4 или приложение не зарегистрировано
            if (registrator.getDemoModeElapsed() < 4 || !registrator.isRegistered()) {
                rThr.start();
            }

        } else {

            try {
                // Clearing the current screen before notifyDestroyed; a failure here is only
                // printed, not rethrown.
                Display.getDisplay(mDlt).setCurrent(null);

                mDlt.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
