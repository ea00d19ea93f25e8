// The base station stand-in: a device, not rebuilt. A plain stand-in, reached in-process by
// MasterConnection for any address, that answers what the tools send from its settings
// (basestation.properties, or the file the system property basestation.settings names) and from
// the messages themselves, records what was done to it, and logs that in plain words.
package basestation;

import com.nokia.em.bts.coreasset.message.StatusMessage;
import com.nokia.em.bts.coreasset.message.UnitStateMessage;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.BtsResponse;
import com.nokia.em.bts.rp.master.message.ErrorMessage;
import com.nokia.em.bts.rp.master.message.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BaseStation {

    private static final Logger LOG = Logger.getLogger(BaseStation.class);

    private static final Map<String, BaseStation> STATIONS = new HashMap<String, BaseStation>();

    /** Runs what the stations do later: the state reports and the restarts. */
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "base station");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Properties settings;

    private final String address;
    private final Map<String, String> records = new HashMap<String, String>();

    private BaseStation(String address) {
        this.address = address;
    }

    /** The station at the address, made from the settings when first reached. */
    public static synchronized BaseStation get(String address) {
        BaseStation station = STATIONS.get(address);
        if (station == null) {
            station = new BaseStation(address);
            STATIONS.put(address, station);
        }
        return station;
    }

    /** Null when the station takes the connection, else the side that refused it. */
    public static synchronized Message.Target attach(String address) {
        BaseStation station = get(address);
        if (listed("unreachable", address)) {
            station.count("refused");
            station.log("connection refused");
            return Message.Target.BTS;
        }
        station.count("connections");
        station.log("connected");
        return null;
    }

    /** A recorded value, e.g. "tilt.3", "resets", "refused"; null when there is none. */
    public synchronized String getRecord(String key) {
        return records.get(key);
    }

    /** Answers a message sent over the connection. */
    public void receive(MasterConnection from, BtsMessage message) {
        int scenario = message.getScenario();
        Element request = parse(message.getContent());
        String kind = (request != null) ? request.getTagName() : "";
        if ("configurationQuery".equals(kind)) {
            from.deliver(new BtsMessage(scenario, configuration(), Message.Target.BTS));
            log("sent its configuration");
        }
        else if ("tilt".equals(kind) || "tiltRange".equals(kind) || "calibrate".equals(kind)) {
            moveAntenna(from, scenario, request);
        }
        else if ("reset".equals(kind)) {
            reset(from, scenario, request);
        }
        else if ("resetRequest".equals(kind)) {
            resetRequest(from, scenario, request);
        }
        else if ("radParameters".equals(kind)) {
            changeRadParameters(from, scenario, request);
        }
        else if ("request".equals(kind)) {
            ipTest(from, scenario, request);
        }
        else {
            record("raw." + message.getTarget(), message.getContent());
            log("took a message for its " + message.getTarget() + " side: " + message.getContent());
            from.deliver(new BtsResponse(scenario, true, 0));
        }
    }

    private String configuration() {
        StringBuilder xml = new StringBuilder("<configuration deviceType=\"" + setting("deviceType") + "\">");
        for (Map.Entry<Integer, String> unit : units().entrySet()) {
            xml.append("<unit id=\"").append(unit.getKey()).append("\" type=\"").append(escape(unit.getValue())).append("\"/>");
        }
        return xml.append("</configuration>").toString();
    }

    private void moveAntenna(final MasterConnection from, int scenario, Element request) {
        final String unit = request.getAttribute("unit");
        if (!units().containsKey(Integer.valueOf(unit))) {
            log("has no unit " + unit + ", request refused");
            from.deliver(new BtsResponse(scenario, false, 1));
            return;
        }
        String kind = request.getTagName();
        if ("calibrate".equals(kind)) {
            record("calibrated." + unit, "yes");
            log("calibrates unit " + unit);
        }
        else if ("tiltRange".equals(kind)) {
            record("tiltRange." + unit, request.getAttribute("min") + ".." + request.getAttribute("max"));
            log("sets the tilt range of unit " + unit + " to " + getRecord("tiltRange." + unit));
        }
        else if (request.getTextContent().trim().length() > 0) {
            record("tilt." + unit, "data:" + Base64.getDecoder().decode(request.getTextContent().trim()).length);
            log("tilts unit " + unit + " from " + getRecord("tilt." + unit) + " bytes of tilt data");
        }
        else {
            record("tilt." + unit, request.getAttribute("angle"));
            log("tilts unit " + unit + " to " + request.getAttribute("angle"));
        }
        from.deliver(new BtsResponse(scenario, true, 0));

        final String report = "<unitState type=\"10\"><parameter name=\"" + escape(setting("report.unit"))
                + "\" value=\"" + unit + "\"/><parameter name=\"" + escape(setting("report.state"))
                + "\" value=\"" + escape(setting("report.done")) + "\"/></unitState>";
        Runnable done = new Runnable() {
            public void run() {
                log("reports unit " + unit + " done");
                from.deliver(new UnitStateMessage(0, report));
            }
        };
        long moveMillis = Long.parseLong(settings().getProperty("moveMillis." + unit, setting("moveMillis")));
        if (moveMillis == 0) {
            done.run();
        }
        else {
            LATER.schedule(done, moveMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void reset(MasterConnection from, int scenario, Element request) {
        if (listed("resetRejected", address)) {
            log("rejects the reset");
            from.deliver(new BtsResponse(scenario, false, 1));
            return;
        }
        record("reset.last", request.getAttribute("type"));
        count("resets");
        from.deliver(new BtsResponse(scenario, true, 0));
        if ("true".equals(request.getAttribute("oneConnection"))) {
            log("resets (" + request.getAttribute("type") + ") and keeps the connection");
            from.deliver(new StatusMessage(scenario, 53));
        }
        else {
            log("resets (" + request.getAttribute("type") + ")");
            from.deliver(new StatusMessage(scenario, 36));
            restart(from);
        }
    }

    private void resetRequest(MasterConnection from, int scenario, Element request) {
        String kind = request.getAttribute("kind");
        if (!setting("deviceType").equals(request.getAttribute("deviceType")) || listed("resetRejected", address)) {
            log("refuses the reset request " + kind);
            from.deliver(new BtsResponse(scenario, false, 1));
            return;
        }
        record("resetRequest.last", kind);
        count("resets");
        log("takes the reset request " + kind);
        from.deliver(new BtsResponse(scenario, true, 0));
        from.deliver(new StatusMessage(scenario, 36));
        if ("13".equals(kind)) {
            restart(from);
        }
    }

    private void restart(final MasterConnection from) {
        LATER.schedule(new Runnable() {
            public void run() {
                log("restarts and drops the connection");
                from.connectionLost();
            }
        }, Long.parseLong(setting("restartMillis")), TimeUnit.MILLISECONDS);
    }

    private void changeRadParameters(MasterConnection from, int scenario, Element request) {
        String radAddress = request.getAttribute("address");
        if (radAddress.length() > 0 && !listed("radAddresses", radAddress)) {
            log("has no RAD address " + radAddress);
            from.deliver(new StatusMessage(scenario, 28));
            return;
        }
        Map<Long, Long> entries = new TreeMap<Long, Long>();
        NodeList nodes = request.getElementsByTagName("entry");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element entry = (Element) nodes.item(i);
            entries.put(Long.valueOf(entry.getAttribute("rad")), Long.valueOf(entry.getAttribute("cell")));
        }
        record("rad." + radAddress, entries.toString());
        log("sets the RAD parameters " + entries + " of address " + radAddress);
        from.deliver(new StatusMessage(scenario, 0));
    }

    private void ipTest(MasterConnection from, int scenario, Element request) {
        NodeList params = request.getElementsByTagName("param");
        String first = "";
        String host = null;
        for (int i = 0; i < params.getLength(); i++) {
            String value = ((Element) params.item(i)).getAttribute("value");
            if (i == 0) {
                first = value;
            }
            if (host == null && listed("ipTestHosts", value)) {
                host = value;
            }
        }
        if (host != null) {
            record("ipTest.last", host);
            log("reaches host " + host + " in the IP test");
            from.deliver(new ErrorMessage(scenario, ("host " + host + " answered").getBytes(Charset.forName("UTF-8"))));
        }
        else {
            record("ipTest.last", first);
            log("does not reach host " + first + " in the IP test");
            from.deliver(new StatusMessage(scenario, 1));
        }
    }

    private synchronized void record(String key, String value) {
        records.put(key, value);
    }

    private synchronized void count(String key) {
        String count = records.get(key);
        records.put(key, String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
    }

    private void log(String what) {
        LOG.info("station " + address + " " + what);
    }

    private static Element parse(String content) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(content))).getDocumentElement();
        }
        catch (Exception notXml) {
            return null;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<Integer, String> units() {
        Map<Integer, String> units = new TreeMap<Integer, String>();
        for (String key : settings().stringPropertyNames()) {
            if (key.startsWith("unit.")) {
                units.put(Integer.valueOf(key.substring(5)), settings().getProperty(key));
            }
        }
        return units;
    }

    private static boolean listed(String key, String value) {
        return Arrays.asList(setting(key).trim().split("\\s+")).contains(value);
    }

    private static String setting(String key) {
        return settings().getProperty(key, "");
    }

    private static synchronized Properties settings() {
        if (settings == null) {
            String path = System.getProperty("basestation.settings");
            Properties loaded = new Properties();
            InputStream in = null;
            try {
                in = (path != null) ? new FileInputStream(path) : BaseStation.class.getResourceAsStream("/basestation.properties");
                if (in == null) {
                    throw new IOException("basestation.properties is not on the class path");
                }
                loaded.load(in);
                in.close();
            }
            catch (IOException e) {
                throw new IllegalStateException("cannot read the base station settings", e);
            }
            settings = loaded;
        }
        return settings;
    }
}
