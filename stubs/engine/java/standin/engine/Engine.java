/*
 * Stand-in for the native engine (the document core and renderer, not in this tree). The C part
 * (stubs/engine/c/presentations_engine.c, built as libpresentations_engine.so) forwards each
 * native of MainGarleRaClass to the static method of the same name here. It draws nothing and
 * decides nothing: it keeps the queue of command records the Java main loop drains, answers what
 * the script says, and writes every message Java sends to a transcript.
 *
 * Settings (system property, else the environment variable in capitals with '_' for '.'):
 * engine.script = the script file, engine.transcript = the transcript file,
 * engine.buildType / engine.debugFlags / engine.profile = libGetDirectCData(0/1/2), default 0.
 *
 * Engine lines of the script (played in order on the C loop thread while libLoop runs; lines
 * starting with host: or user: are the launcher's; an optional engine: prefix is dropped):
 *   cmd N fields...          queue the record [N][fields] (fields: see EngineScript.fields)
 *   call [main] Cls.m args   call a method of the app by reflection (instance methods on
 *                            GarleRaActivity.current); "main" posts it to the main thread
 *   answer W V [fields...]   from now on libIO(W) returns V and copies the fields into its buffer
 *                            (not the polls 5/7/10/18/48/67: they follow the queue and the state)
 *   stage N                  the init stage that libIO(7) answers
 *   wait MS                  pause the script
 *   waitfor W [fields...]    wait until Java sent libIO(W) with data starting with the fields
 *                            (W = handle: Java answered a file request, libSdCardHandle(fields))
 *   file PATH "text"         write the text to the file (a file the engine made, e.g. a PDF);
 *                            a relative PATH is in the Settings folder Java sent with libIO 13
 *                            (e.g. the config file pr0config.ini); folders are made;
 *                            \r\n in the text is a line break
 *   end                      the engine finishes: libIO(7) answers 13 and libLoop returns
 */
package standin.engine;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Engine {
    /** MainGarleRaClass.APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS and ..._AFTERCFINISH. */
    static final int STAGE_AFTER_CRIT_SECTIONS = 1;
    static final int STAGE_AFTER_C_FINISH = 13;

    private static final Object lock = new Object();
    private static final ArrayDeque<byte[]> records = new ArrayDeque<>();
    /** What Java sent (which, then the data), in order, for waitfor. */
    private static final List<byte[]> sent = new ArrayList<>();
    private static final Map<Integer, Integer> answerValues = new HashMap<>();
    private static final Map<Integer, byte[]> answerBytes = new HashMap<>();
    private static int waitforFrom;
    /** Where waitfor finds the answers to file requests (libSdCardHandle) among what Java sent. */
    private static final int HANDLE = -1;
    private static volatile int stage;
    private static boolean paused, quit, ended, running, surfaceRequest;
    private static volatile boolean scriptDone;
    private static PrintStream transcript;
    /** The Settings folder Java sent with libIO 13, where the engine keeps its config files. */
    private static volatile String settingsFolder;

    private Engine() {}

    public static int libCritInit(int which) {
        log("java> libCritInit " + which);
        stage = STAGE_AFTER_CRIT_SECTIONS;
        return 0;
    }

    /**
     * Java's answer to a file request of the engine (client block, fd, open mode); the callers
     * ignore the result. A descriptor handed over is shown with the file it is open on.
     */
    public static int libSdCardHandle(int nType, int ptrParm1, int ptrParm2, int ptrParm3) {
        String file = "";
        try {
            if (ptrParm2 >= 0)
                file = " file=" + Files.readSymbolicLink(new File("/proc/self/fd/" + ptrParm2).toPath());
        } catch (IOException e) {
            file = " file=(not open)";
        }
        log("java> libSdCardHandle " + nType + " " + ptrParm1 + " " + ptrParm2 + " " + ptrParm3 + file);
        int[] values = {HANDLE, nType, ptrParm1, ptrParm2, ptrParm3};
        byte[] msg = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++)
            EngineScript.put(msg, 4 * i, values[i]);
        synchronized (lock) {
            sent.add(msg);
            lock.notifyAll();
        }
        return 0;
    }

    /** Java's answer to an asset request of the engine; the callers ignore the result. */
    public static int libResourceHandle(FileDescriptor fd, int offset, int size, int prot, int flags) {
        log("java> libResourceHandle fd=" + (fd == null ? "null" : fd.valid() ? "valid" : "invalid")
                + " " + offset + " " + size + " " + prot + " " + flags);
        return 0;
    }

    public static int libGetDirectCData(int which) {
        String[] names = {"engine.buildType", "engine.debugFlags", "engine.profile"};
        String v = which >= 0 && which < names.length ? setting(names[which]) : null;
        int result = v == null || v.isEmpty() ? 0 : EngineScript.parseInt(v.trim());
        log("java> libGetDirectCData " + which + " -> " + result);
        return result;
    }

    public static int libIO(int which, int len, byte[] data) {
        synchronized (lock) {
            switch (which) {
                case 5: { // copy the next record into data
                    byte[] rec = records.poll();
                    if (rec == null)
                        return 0;
                    System.arraycopy(rec, 0, data, 0, Math.min(rec.length, Math.min(len, data.length)));
                    log("java> libIO 5 took cmd " + EngineScript.dwordAt(rec, 0));
                    return 1;
                }
                case 7: return stage;
                case 10: return records.size();
                case 18: return records.isEmpty() ? 0 : records.peek().length;
                case 67: return surfaceRequest ? 1 : 0; // 0 = the pause/resume of 66/68 is done
                case 48: return surfaceRequest ? 1 : 3; // 3 = the surface loss of 47 is done
                default: break;
            }
            log("java> " + EngineScript.describeMessage(which, len, data));
            byte[] msg = new byte[4 + (data == null ? 0 : Math.min(len, data.length))];
            EngineScript.put(msg, 0, which);
            if (data != null)
                System.arraycopy(data, 0, msg, 4, msg.length - 4);
            sent.add(msg);
            switch (which) {
                case 13: settingsFolder = new String(msg, 4, msg.length - 4, StandardCharsets.UTF_16LE); break;
                case 20: paused = true; break;
                case 22: paused = false; break;
                case 24: quit = true; break;
                case 47: case 66: case 68: surfaceRequest = running; break; // the loop thread does it
                default: break;
            }
            lock.notifyAll();
            byte[] fill = answerBytes.get(which);
            if (fill != null && data != null)
                System.arraycopy(fill, 0, data, 0, Math.min(fill.length, Math.min(len, data.length)));
            return answerValues.getOrDefault(which, 0);
        }
    }

    /** The C loop: plays the script's engine lines, then runs until Java quits (libIO 24) or "end". */
    public static int libLoop(int which, int parm1, int parm2, int parm3, int parm4) {
        log("java> libLoop android=" + which + " large=" + parm1 + " screen=" + parm2 + "x" + parm3
                + " density*1000=" + parm4);
        synchronized (lock) {
            running = true;
        }
        try {
            String script = setting("engine.script");
            List<String> lines = script == null || script.isEmpty() ? List.of()
                    : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size() && !over(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("host:") || line.startsWith("user:"))
                    continue;
                if (line.startsWith("engine:"))
                    line = line.substring(7).trim();
                await(() -> !paused, 0);
                if (over())
                    break;
                try {
                    play(EngineScript.tokens(line));
                } catch (RuntimeException e) {
                    log("engine> line " + (i + 1) + " failed: " + line + ": " + e);
                }
            }
            scriptDone = true;
            log("engine> script done");
            await(() -> false, 0);
        } catch (IOException | InterruptedException e) {
            log("engine> stopped: " + e);
        } finally {
            synchronized (lock) {
                running = false;
                surfaceRequest = false;
                stage = STAGE_AFTER_C_FINISH;
                scriptDone = true;
            }
            log("engine> loop ended");
        }
        return 0;
    }

    /** True once the script has been played to its end (or the loop ended) and Java took every record. */
    public static boolean scriptDone() {
        synchronized (lock) {
            return scriptDone && records.isEmpty();
        }
    }

    private static boolean over() {
        synchronized (lock) {
            return quit || ended;
        }
    }

    private static void play(List<String> t) throws InterruptedException {
        String op = t.get(0);
        List<String> rest = t.subList(1, t.size());
        switch (op) {
            case "cmd": {
                byte[] rec = EngineScript.record(EngineScript.parseInt(rest.get(0)), rest.subList(1, rest.size()));
                synchronized (lock) {
                    records.add(rec);
                }
                log("engine> queued " + EngineScript.describeRecord(rec));
                break;
            }
            case "answer": {
                int which = EngineScript.parseInt(rest.get(0));
                synchronized (lock) {
                    answerValues.put(which, EngineScript.parseInt(rest.get(1)));
                    answerBytes.put(which, EngineScript.fields(rest.subList(2, rest.size())));
                }
                log("engine> answer libIO " + which + " -> " + String.join(" ", rest.subList(1, rest.size())));
                break;
            }
            case "stage":
                stage = EngineScript.parseInt(rest.get(0));
                log("engine> stage " + stage);
                break;
            case "wait": {
                long until = System.currentTimeMillis() + EngineScript.parseInt(rest.get(0));
                await(() -> false, until);
                break;
            }
            case "waitfor": {
                int which = rest.get(0).equals("handle") ? HANDLE : EngineScript.parseInt(rest.get(0));
                byte[] prefix = EngineScript.fields(rest.subList(1, rest.size()));
                log("engine> waitfor " + (which == HANDLE ? "handle " : "libIO " + which + " ") + String.join(" ", rest.subList(1, rest.size())));
                await(() -> findSent(which, prefix), 0);
                break;
            }
            case "file": { // the engine writes a file (e.g. a PDF it exported, its config file)
                File file = new File(EngineScript.unquote(rest.get(0)));
                if (!file.isAbsolute())
                    file = new File(settingsFolder, file.getPath());
                file.getAbsoluteFile().getParentFile().mkdirs();
                try {
                    Files.writeString(file.toPath(), EngineScript.unquote(rest.get(1)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                log("engine> wrote " + file);
                break;
            }
            case "end":
                synchronized (lock) {
                    ended = true;
                }
                break;
            case "call":
                if (!rest.isEmpty() && rest.get(0).equals("main")) {
                    List<String> args = new ArrayList<>(rest.subList(1, rest.size()));
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> call(args));
                } else {
                    call(rest);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown engine line");
        }
    }

    /** Looks for the next message (after the last one found) of that kind; under lock. */
    private static boolean findSent(int which, byte[] prefix) {
        for (int i = waitforFrom; i < sent.size(); i++) {
            byte[] m = sent.get(i);
            if (EngineScript.dwordAt(m, 0) == which && m.length - 4 >= prefix.length
                    && Arrays.equals(Arrays.copyOfRange(m, 4, 4 + prefix.length), prefix)) {
                waitforFrom = i + 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Waits on the loop thread until done, quit/end, or the deadline (0 = none). Meanwhile it does
     * what the engine's loop does for Java: a pending surface pause/resume/loss (66/68/47) is done.
     */
    private static void await(BooleanSupplier done, long deadline) throws InterruptedException {
        synchronized (lock) {
            while (true) {
                if (surfaceRequest) {
                    surfaceRequest = false;
                    log("engine> surface request done");
                }
                if (quit || ended || done.getAsBoolean())
                    return;
                long left = deadline == 0 ? 0 : deadline - System.currentTimeMillis();
                if (deadline != 0 && left <= 0)
                    return;
                lock.wait(left);
            }
        }
    }

    /** call Cls.method args: Cls is a simple name in garlera.applications.allmakers or a full name. */
    private static void call(List<String> t) {
        String target = t.get(0);
        try {
            int dot = target.lastIndexOf('.');
            String cls = target.substring(0, dot);
            String name = target.substring(dot + 1);
            if (cls.indexOf('.') < 0)
                cls = "garlera.applications.allmakers." + cls;
            Class<?> c = Class.forName(cls, true, Engine.class.getClassLoader());
            List<Object> args = groupArgs(t.subList(1, t.size()));
            for (Method m : c.getMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.size())
                    continue;
                Object[] values = new Object[args.size()];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < values.length; i++)
                    values[i] = convert(args.get(i), types[i]);
                Object self = Modifier.isStatic(m.getModifiers()) ? null
                        : Class.forName("garlera.applications.allmakers.GarleRaActivity", true,
                                Engine.class.getClassLoader()).getField("current").get(null);
                log("engine> call " + String.join(" ", t));
                Object r = m.invoke(self, values);
                if (m.getReturnType() != void.class)
                    log("engine> call " + target + " -> "
                            + (r instanceof byte[] ? "hex=" + EngineScript.hex((byte[]) r, ((byte[]) r).length) : r));
                return;
            }
            throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
        } catch (InvocationTargetException e) {
            log("engine> call " + target + " threw " + e.getCause());
        } catch (ReflectiveOperationException e) {
            log("engine> call " + target + " failed: " + e);
        }
    }

    /** Arguments: tokens, with "[" ... "]" made into one list (a String[] or byte[] argument). */
    private static List<Object> groupArgs(List<String> t) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            if (!t.get(i).equals("[")) {
                out.add(t.get(i));
                continue;
            }
            List<String> group = new ArrayList<>();
            while (!t.get(++i).equals("]"))
                group.add(t.get(i));
            out.add(group);
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object arg, Class<?> type) {
        if (arg instanceof List) {
            List<String> group = (List<String>) arg;
            if (type == byte[].class)
                return EngineScript.fields(group);
            if (type != String[].class) { // a list type of the app: filled through add(String)
                try {
                    Object list = type.getConstructor().newInstance();
                    for (String s : group)
                        type.getMethod("add", String.class).invoke(list, EngineScript.unquote(s));
                    return list;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("no list argument for " + type, e);
                }
            }
            return group.stream().map(EngineScript::unquote).toArray(String[]::new);
        }
        String s = (String) arg;
        if (s.equals("null") && !type.isPrimitive())
            return null;
        if (type == int.class)
            return EngineScript.parseInt(s);
        if (type == long.class)
            return Long.parseLong(s);
        if (type == boolean.class)
            return Boolean.parseBoolean(s);
        if (type == File.class)
            return new File(EngineScript.unquote(s));
        if (type.isEnum())
            return Enum.valueOf((Class) type, s);
        return EngineScript.unquote(s);
    }

    static String setting(String name) {
        String v = System.getProperty(name);
        return v != null ? v : System.getenv(name.toUpperCase().replace('.', '_'));
    }

    /** One line to the transcript (flushed at once, so it is complete when the process exits). */
    public static synchronized void log(String line) {
        if (transcript == null) {
            String file = setting("engine.transcript");
            if (file == null || file.isEmpty())
                return;
            try {
                File f = new File(file);
                if (f.getParentFile() != null)
                    f.getParentFile().mkdirs();
                transcript = new PrintStream(new FileOutputStream(f), true, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("transcript " + file, e);
            }
        }
        transcript.println(line);
    }
}
