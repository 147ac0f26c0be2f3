// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Console host (not Bukkit API): loads a built plug-in jar into the stand-in server, enables it,
 * runs lines from standard input until end of input or "stop", then disables it.
 *
 * <pre>
 * Start:  mvn -B -q -pl stubs exec:java -Dexec.args="plugin/target/BedWarsBO6-1.0.jar run"
 *         (args: plug-in jar, working folder (default .): worlds under it, data in plugins/&lt;name&gt;/)
 * Lines:  &lt;command&gt;                          console command, e.g. bwb arena list
 *         join &lt;name&gt; [op] | quit &lt;name&gt;
 *         &lt;name&gt;: /&lt;command&gt;                 player command;  &lt;name&gt;: &lt;text&gt;  chat
 *         &lt;name&gt; click &lt;slot&gt; [left|right|shift] | &lt;name&gt; close   (raw slots of the open inventory)
 *         &lt;name&gt; use | &lt;name&gt; hold &lt;slot&gt; | &lt;name&gt; npc
 *         &lt;name&gt; break x y z | &lt;name&gt; place &lt;material&gt; x y z | &lt;name&gt; tp &lt;world&gt; x y z
 *         &lt;name&gt; move x y z | &lt;name&gt; hit &lt;other&gt; | &lt;name&gt; die [killer]
 *         setblock &lt;world&gt; x y z &lt;material[:data]&gt; | tick &lt;n&gt; | show &lt;name&gt; | stop
 *         (blank lines and lines starting with # are skipped)
 * Output: "[name] text" per message a player is sent (colours stripped), "[name] title: ...",
 *         "[name] opened: title" and "  slot: MATERIAL x1 \"name\"", console messages, log lines.
 * </pre>
 *
 * Tests can drive a server with the same lines through {@link #run(Server, String)}.
 */
public final class ConsoleHost {
    private static final Set<String> VERBS = Set.of("click", "close", "use", "hold", "npc", "break", "place",
            "tp", "move", "hit", "die");

    private ConsoleHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ConsoleHost <plugin.jar> [working folder]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File(args.length > 1 ? args[1] : "."));
        server.setEcho(out::println);
        try {
            server.loadJar(new File(args[0]));
        } catch (Exception | LinkageError e) {
            out.println("error: cannot load " + args[0] + ": " + e);
            System.exit(1);
        }
        server.enable();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && run(server, line)) {
                out.flush();
            }
        }
        server.stop();
        out.flush();
        System.exit(0);
    }

    /** Runs one console line; false for "stop". Mistakes in a line are printed as "error: ...". */
    public static boolean run(Server s, String rawLine) {
        String line = rawLine.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        if (line.equals("stop")) return false;
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "join":
                    s.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                    return true;
                case "quit":
                    s.quit(s.player(w[1]));
                    return true;
                case "setblock": {
                    Object[] md = material(w[5]);
                    s.setBlock(world(s, w[1]), i(w[2]), i(w[3]), i(w[4]), (Material) md[0], (Byte) md[1]);
                    return true;
                }
                case "tick":
                    s.tick(i(w[1]));
                    return true;
                case "show":
                    for (String l : s.show(s.player(w[1])).split("\n")) s.print(l);
                    return true;
                default:
                    break;
            }
            if (w[0].endsWith(":") && w[0].length() > 1) {
                Player p = s.player(w[0].substring(0, w[0].length() - 1));
                String rest = line.substring(w[0].length()).trim();
                if (rest.startsWith("/")) {
                    s.command(p, rest.substring(1));
                } else {
                    s.chat(p, rest);
                }
                return true;
            }
            if (w.length >= 2 && VERBS.contains(w[1])) {
                playerAction(s, s.player(w[0]), w);
                return true;
            }
            s.console(line);
        } catch (ArrayIndexOutOfBoundsException e) {
            s.print("error: missing arguments in: " + line);
        } catch (RuntimeException e) {
            s.print("error: " + e.getMessage());
        }
        return true;
    }

    private static void playerAction(Server s, Player p, String[] w) {
        switch (w[1]) {
            case "click": {
                String how = w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left";
                ClickType type = how.equals("left") ? ClickType.LEFT : how.equals("right") ? ClickType.RIGHT
                        : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.valueOf(how.toUpperCase(Locale.ROOT));
                s.click(p, i(w[2]), type);
                break;
            }
            case "close":
                s.close(p);
                break;
            case "use":
                s.use(p);
                break;
            case "hold":
                s.hold(p, i(w[2]));
                break;
            case "npc":
                if (s.npc(p) == null) s.print("error: no villager in " + p.getWorld().getName());
                break;
            case "break":
                s.breakBlock(p, i(w[2]), i(w[3]), i(w[4]));
                break;
            case "place":
                s.place(p, (Material) material(w[2])[0], i(w[3]), i(w[4]), i(w[5]));
                break;
            case "tp":
                s.tp(p, new Location(world(s, w[2]), d(w[3]), d(w[4]), d(w[5])));
                break;
            case "move":
                s.move(p, d(w[2]), d(w[3]), d(w[4]));
                break;
            case "hit":
                s.hit(p, s.player(w[2]));
                break;
            case "die":
                s.die(p, w.length > 2 ? s.player(w[2]) : null);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    private static World world(Server s, String name) {
        World w = s.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    /** "NAME" or "NAME:data". */
    private static Object[] material(String spec) {
        String[] parts = spec.split(":", 2);
        Material m = Material.matchMaterial(parts[0]);
        if (m == null) throw new IllegalArgumentException("unknown material " + parts[0]);
        return new Object[] {m, parts.length > 1 ? Byte.parseByte(parts[1]) : (byte) 0};
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
