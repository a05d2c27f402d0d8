import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game in MicroEmulator's headless mode, in this JVM, from a jar of target/classes,
 * and reaches its state through the MIDlet's own class loader.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;

    /** The URLs the MIDlet asked the phone to open (platformRequest), in order. */
    public static final java.util.List<String> opened = new java.util.Vector<String>();

    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    static {
        // The headless emulator answers platformRequest with an info message.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.startsWith(REQUEST)) {
                    opened.add(text.substring(REQUEST.length()));
                }
            }
        });
    }

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the MIDlet with the JAD of the build plus the given property lines; a line replaces
     * the JAD's line of the same key, and "-PREFIX" drops the JAD's lines that start with PREFIX.
     */
    public static Phone start(String... jadLines) throws Exception {
        File jar = File.createTempFile("game", ".jar");
        jar.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        addTree(zip, new File("target/classes"), "");
        zip.close();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        String base = new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/game.jad").toPath()), "UTF-8");
        for (String line : base.split("\n")) {
            boolean keep = true;
            for (String extra : jadLines) {
                keep &= !line.startsWith(extra.startsWith("-") ? extra.substring(1) : extra.substring(0, extra.indexOf(':') + 1));
            }
            if (keep) {
                w.write(line + "\n");
            }
        }
        for (String line : jadLines) {
            if (!line.startsWith("-")) {
                w.write(line + "\n");
            }
        }
        w.close();
        if (home == null || !keepStores) {
            // The emulator keeps its file record stores under its home: a fresh folder per start,
            // so a start finds no stores; restart keeps the folder and finds what was saved.
            home = java.nio.file.Files.createTempDirectory("phone").toFile();
            Field f = org.microemu.app.Config.class.getDeclaredField("meHome");
            f.setAccessible(true);
            f.set(null, home);
        }
        // A phone started before in this JVM stops its game loop.
        for (MIDlet old : started) {
            old.getClass().getField("quitting").setBoolean(old, true);
        }
        if (System.getenv("PHONE_WINDOW") != null) {
            org.microemu.app.Main.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "file", "--resizableDevice", "320", "240", "bejeweled", "--classpath", jar.getPath()});
        } else {
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "file", "bejeweled", "--classpath", jar.getPath()});
        }
        long end = System.currentTimeMillis() + 10000;
        MIDlet midlet = null;
        while (midlet == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            midlet = newMIDlet();
        }
        return new Phone(midlet);
    }

    private static final java.util.List<MIDlet> started = new java.util.ArrayList<MIDlet>();

    /**
     * The game MIDlet this JVM has not handed out yet (the emulator's "current MIDlet" is per
     * thread and can still name an older one).
     */
    private static MIDlet newMIDlet() throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("midletContexts");
        f.setAccessible(true);
        Object[] midlets;
        try {
            midlets = ((java.util.Map) f.get(null)).keySet().toArray();
        } catch (java.util.ConcurrentModificationException e) {
            return null;
        }
        for (Object m : midlets) {
            if (m != null && m.getClass().getName().equals("bejeweled") && !started.contains(m)) {
                started.add((MIDlet) m);
                return (MIDlet) m;
            }
        }
        return null;
    }

    private static File home;

    private static boolean keepStores;

    /** A first start in English, answered Yes to the sound question, up to the main menu. */
    public static Phone toMainMenu(String... jadLines) throws Exception {
        return toMainMenu(0, jadLines);
    }

    /** The same in the language of the language screen's row (0 English, 1 French, 2 German, ...). */
    public static Phone toMainMenu(int row, String... jadLines) throws Exception {
        String screen = "GameBoard.context.renderer.activeScreen.mode";
        Phone phone = start(jadLines);
        org.junit.Assert.assertTrue("language screen", phone.waitFor(screen, 31, 10000));
        Thread.sleep(1500);
        for (int k = 0; k < row; k++) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
        org.junit.Assert.assertTrue("sound question", phone.waitFor(screen, 23, 10000));
        Thread.sleep(1500);
        phone.press(FIRE);
        org.junit.Assert.assertTrue("main menu", phone.waitFor(screen, 20, 30000));
        Thread.sleep(1500);
        return phone;
    }

    /** Starts the MIDlet again on the record stores the last start saved, as after a restart. */
    public static Phone restart(String... jadLines) throws Exception {
        keepStores = true;
        try {
            return start(jadLines);
        } finally {
            keepStores = false;
        }
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addTree(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(java.nio.file.Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a device key code, then lets a few frames pass. */
    public void press(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(60);
        display().keyReleased(code);
        Thread.sleep(60);
    }

    /**
     * Reads a static field path such as "GameBoard.context.renderer" from the game; a number
     * after an array picks its element.
     */
    public Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object o = null;
        Class c = midlet.getClass().getClassLoader().loadClass(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (o != null && o.getClass().isArray()) {
                o = java.lang.reflect.Array.get(o, Integer.parseInt(parts[i]));
            } else {
                o = findField(o == null ? c : o.getClass(), parts[i]).get(o);
            }
            if (o == null) {
                return null;
            }
        }
        return o;
    }

    /** The text of the ByteString at a static field path, up to its terminator. */
    public String text(String path) throws Exception {
        byte[] b = (byte[]) get(path + ".data");
        int n = 0;
        while (b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, "ISO-8859-1");
    }

    private static Field findField(Class c, String name) throws Exception {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** Waits up to ms for path to read as value (compared by toString). */
    public boolean waitFor(String path, Object value, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Object o = get(path);
            if (String.valueOf(o).equals(String.valueOf(value))) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
