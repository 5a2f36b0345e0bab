// Stand-in for the host program that loads the module: it reads one JSON request per line from
// standard input, hands each to one PelratecSignModule kept for the whole run, prints each response
// on its own line, and exits at the end of input. It also starts the time-stamp server stand-in
// unless the property kz.pelratec.sign.tsp.url is given.
package host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kz.pelratec.sign.PelratecSignModule;
import kz.pelratec.sign.util.SignUtil;

public class ModuleHost {

    public static void main(String[] args) throws Exception {
        startTimeStampServer();
        PrintStream responses = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        // whatever the module prints itself stays off the response channel
        System.setOut(System.err);
        PelratecSignModule module = new PelratecSignModule();
        BufferedReader requests = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = requests.readLine()) != null) {
            if (!line.isBlank()) {
                responses.println(module.process(line, ""));
            }
        }
        System.exit(0);
    }

    public static void startTimeStampServer() throws Exception {
        if (System.getProperty(SignUtil.TSP_URL_PROPERTY) == null) {
            System.setProperty(SignUtil.TSP_URL_PROPERTY, TimeStampServer.start());
        }
    }
}
