package kd.occ.ocbsoc.formplugin.botp.saleorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/** The push example's data (example/push.json) and console pushes of its sale orders. */
final class PushData {

    private PushData() {
    }

    static String data() {
        try {
            return new String(Files.readAllBytes(Paths.get("example/push.json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The console line pushing the orders (e.g. "100" or "100,200") with a convert plug-in of this package. */
    static String pushLine(String orders, String target, String plugin) {
        return "push ocbsoc_saleorder " + orders + " " + target + " kd.occ.ocbsoc.formplugin.botp.saleorder." + plugin + "\n";
    }

    /** Runs the script on the example data and returns what was printed. */
    static String run(String data, String script) {
        return ConsoleRun.run(data, "login 10 1\n" + script);
    }

    static String push(String orders, String target, String plugin) {
        return run(data(), pushLine(orders, target, plugin));
    }
}
