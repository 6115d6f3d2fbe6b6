/*
 * Starts the application. It loads the Spring context from beans.xml to get the version, parses
 * the command-line flags and builds a ServerConfiguration from the conf.xml resource. It then runs
 * an optional GUITool thread and the MainPort communication thread. The help and version flags
 * exit before the configuration is read. main waits on the MainPort thread with join, so with
 * communication on it does not finish before that thread ends.
 */
package galrirex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import galrirex.comm.MainPort;
import galrirex.comm.ServerConfiguration;
import galrirex.gui.GUITool;

/**
 * Vstupní třída aplikace
 *
 */
public class Main {

    private static Logger logger = Logger.getLogger(Main.class);
    /**
     * Set from args[0]. It stays null when no arguments are given or help is asked for, and it is
     * passed to MainPort as it is.
     */
    private static String comPort;
    /**
     * Volume passed to MainPort as text; -1 is the value used when no --setvol= or -s= flag is
     * given.
     */
    private static String volume = "-1";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {

        // nacteni kontextu aplikace
        ApplicationContext ctx = new ClassPathXmlApplicationContext("classpath:beans.xml");
        // The version from the appProperties bean is used only in log messages.
        Properties props = ctx.getBean("appProperties", Properties.class);
        String version = props.getProperty("app.version");
        logger.info("Startuji Universal Router ve verzi " + version + " ...");
        try {
            // The first argument is always taken as the port, even when it is a flag. With no
            // arguments, or with -h/--help, the exception leaves comPort null and prints the usage
            // text.
            if (findArgs(args, "--help") > -1 || findArgs(args, "-h") > -1) {
                throw new IllegalArgumentException("napoveda");
            }
            comPort = args[0];
        } catch (Exception e) {
            System.out.println("-----------------------------");
            System.out.println("Pro spusteni programu zadejte port '/dev/ttySO','COM1'");
            System.out.println("-h --help                   napoveda ke spusteni programu GalriRex");
            System.out.println("-v --version                vypsani verze programu");
            System.out.println("-n --nocomm                 spusteni bez vlastni komunikace");
            System.out.println("-g --guitool                spusteni UR v grafickem modu (GUITool)");
            System.out.println("-d --debug                  Krome systemovych debug hlasek se loguji take vsechny vyzvy");
            System.out.println("--nolocal                   Vypne posilani cestiny do vsech terminalu");
            System.out.println("-s=[0-9] --setvol=[0-9]     nastaveni hlasitosti na vsech terminalech");
            System.out.println("-----------------------------");
            logger.warn("Nebyl definovan zadny komunikacni port. Pouziji vychozi nastaveni");
        }

        // Help is checked again after the usage text, so the program ends with status 0 without
        // starting anything.
        if (findArgs(args, "--help") > -1 || findArgs(args, "-h") > -1) {
            System.exit(0);
        }

        if (findArgs(args, "--version") > -1 || findArgs(args, "-v") > -1) {
            logger.info("Program GalriRex ve verzi " + version);
            logger.info("Koncim program GalriRex...");
            System.exit(0);
        }

        if (findArgs(args, "--setvol=") > -1 || findArgs(args, "-s=") > -1) {
            int ind = findArgs(args, "--setvol=");
            if (ind < 0) {
                ind = findArgs(args, "-s=");
            }
            // Takes the text after the first '=', so -s=5 gives "5" and a bare --setvol= gives an
            // empty string.
            volume = args[ind].substring(args[ind].indexOf('=') + 1);
        } else {
            volume = "-1"; //nastavi se vychozincka, neupravuje hlasitost
        }

        // Defaults: communication on, no GUI, no debug and local characters on. Each flag below
        // changes only one of these.
        boolean urComm = true, guiTool = false, debug = false, localChars = true;

        if (findArgs(args, "--guitool") > -1 || findArgs(args, "-g") > -1) {
            try {
                // Failing to load the Windows look and feel is only logged; the current look and
                // feel stays and GUITool still starts.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
                logger.debug("WindowsLookAndFeel neni k dispozici, zustane metal");
            }
            guiTool = true;
        }
        if (findArgs(args, "--nocomm") > -1 || findArgs(args, "-n") > -1) {
            logger.info("********Bez komunikace********");
            urComm = false;
        }
        if (findArgs(args, "--nolocal") > -1 || findArgs(args, "-l") > -1) {
            logger.info("********Bez cestiny********");
            localChars = false;
        }
        if (findArgs(args, "--debug") > -1 || findArgs(args, "-d") > -1) {
            logger.info("Zapínám debugování všech událostí");
            debug = true;
        }


        logger.debug("Zaciname prenaset");
        // Non-validating reader set to skip comments and strip whitespace text before the values
        // are read.
        SAXReader confReader = new SAXReader(false);
        confReader.setIgnoreComments(true);
        confReader.setStripWhitespaceText(true);

        InputStream inputStream = Main.class.getClassLoader().getResourceAsStream("conf.xml");
        try {
            Document confXML = confReader.read(inputStream);
            // Every value comes from a child element of the root, except instanceNumber and
            // serverAddress, which are root attributes. serverAddress must fit in a byte, -128 to
            // 127. A missing element or non-numeric text throws out of main, because only
            // DocumentException and InterruptedException are caught below.
            ServerConfiguration sConf = new ServerConfiguration(
                    Integer.valueOf(confXML.getRootElement().element("afterRTSTrueTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterRTSFalseTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterCallSendTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("afterDataSendTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("beforeReadTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("cycleTime").getText()),
                    Integer.valueOf(confXML.getRootElement().element("printer").getText()),
                    String.valueOf(confXML.getRootElement().element("printerPort").getText()),
                    String.valueOf(confXML.getRootElement().element("printerType").getText()),
                    Integer.valueOf(confXML.getRootElement().element("resetAfter").getText()),
                    Integer.valueOf(confXML.getRootElement().element("maxIncommingLength").getText()),
                    confXML.getRootElement().element("defaultPort").getText(),
                    Integer.valueOf(confXML.getRootElement().attributeValue("instanceNumber")),
                    Long.valueOf(confXML.getRootElement().element("timeSetInterval").getText()),
                    Byte.valueOf(confXML.getRootElement().attributeValue("serverAddress")));
            logger.info("Nastaveno cislo instance na " + sConf.getInstanceNumber());

            confReader = null;
            confXML = null;

            if (guiTool) {
                // GUITool runs on its own thread and is not joined, so with --nocomm main returns
                // right after starting it.
                new Thread(new GUITool()).start();
            }
            if (urComm) {
                // The Spring context and all flag values go to MainPort, and join then blocks main
                // until its run method finishes.
                Runnable runnable = new MainPort(comPort, sConf, volume, guiTool, ctx, debug, localChars);
                Thread thread = new Thread(runnable);
                thread.start();
                thread.join();
            }

        } catch (InterruptedException ex) {
            logger.info("Ukončeno komunikační vlákno", ex);
        } catch (DocumentException e) {
            logger.error("Chyba pri nacitani nastaveni", e);
        }


    }

    private static int findArgs(String[] args, String arg) {
        for (int i = 0; i < args.length; i++) {
            // Returns the index of the first argument that equals arg ignoring case or starts with
            // arg case-sensitively. So -d also matches -debug, and -s= matches -s=5. The port in
            // args[0] is searched as well.
            if (args[i].equalsIgnoreCase(arg) || args[i].startsWith(arg)) {
                return i;
            }
        }
        return -1;
    }
}
