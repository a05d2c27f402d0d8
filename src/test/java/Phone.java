import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator's headless mode, in this JVM, from a jar of target/classes,
 * and reaches its state through the MIDlet's own class loader.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet with the JAD of the build plus the given property lines. */
    public static Phone start(String... jadLines) throws Exception {
        File jar = File.createTempFile("game", ".jar");
        jar.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        addTree(zip, new File("target/classes"), "");
        zip.close();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write(new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/game.jad").toPath()), "UTF-8"));
        for (String line : jadLines) {
            w.write(line + "\n");
        }
        w.close();
        if (home == null) {
            // The emulator keeps its file record stores under its home: one fresh folder per JVM,
            // so a first start finds no stores and a later start finds what the last one saved.
            home = java.nio.file.Files.createTempDirectory("phone").toFile();
            Field f = org.microemu.app.Config.class.getDeclaredField("meHome");
            f.setAccessible(true);
            f.set(null, home);
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (System.getenv("PHONE_WINDOW") != null) {
            org.microemu.app.Main.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "file", "--resizableDevice", "320", "240", "bejeweled", "--classpath", jar.getPath()});
        } else {
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "file", "bejeweled", "--classpath", jar.getPath()});
        }
        long end = System.currentTimeMillis() + 10000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    private static File home;

    /** Ends the MIDlet as the phone would (destroyApp), so that Phone.start can start it again. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(200);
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

    /** Reads a static field path such as "GameBoard.context.renderer" from the game. */
    public Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object o = null;
        Class c = midlet.getClass().getClassLoader().loadClass(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            Field f = findField(o == null ? c : o.getClass(), parts[i]);
            o = f.get(o);
            if (o == null) {
                return null;
            }
        }
        return o;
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
