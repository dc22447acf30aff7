package unnamed;

/**
 * The handset's identity, read once from the system properties: the model (for model quirks),
 * the vendor, and whether it has a camera and a file system.
 */
public final class DeviceInfo {
    private static DeviceInfo instance;

    /** The lowercased platform name without the vendor prefix and the "/version" suffix. */
    private final String model;
    /** "SE" for Sony Ericsson, "Nokia" for Nokia, else "". */
    private final String vendor;

    private DeviceInfo() {
        String p = System.getProperty("microedition.platform");
        // Without the property the model and vendor are empty, and isModel matches only the empty
        // token.
        p = p == null ? "" : p.toLowerCase().trim();
        int slash = p.indexOf('/');
        if (slash >= 0) {
            // "SonyEricssonXyz/R1" becomes "sonyericssonxyz", then model "xyz" and vendor "SE".
            p = p.substring(0, slash);
        }
        if (p.startsWith("sonyericsson")) {
            vendor = "SE";
            // 12 and 5 are the lengths of the two prefixes.
            p = p.substring(12);
        } else if (p.startsWith("nokia")) {
            vendor = "Nokia";
            p = p.substring(5);
        } else {
            vendor = "";
        }
        model = p.trim();
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /** Whether the model name contains the given lowercase token, e.g. "e63". */
    public boolean isModel(String token) {
        // A substring match against the lowercased model, so the token must be lowercase.
        return token != null && model.indexOf(token) >= 0;
    }

    public String getModel() {
        return model;
    }

    public String getVendor() {
        return vendor;
    }

    public boolean hasCamera() {
        // Only the exact string "true" counts as a camera.
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    public boolean hasFileSystem() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }
}
