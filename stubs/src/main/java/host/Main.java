// Stand-in host's start: reads commands, one a line, from a script file or standard input, and acts on the form on top.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;

public final class Main {
    private final Host host = new Host();
    private final PrintStream out;

    public Main(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        Reader reader = args.length > 0 && !args[0].isEmpty()
            ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
            : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        new Main(System.out).run(new BufferedReader(reader));
    }

    public Host host() {
        return host;
    }

    public void run(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line);
            } catch (RuntimeException e) {
                out.println("  failed: " + e);
            }
        }
    }

    /** Runs one command line. */
    public void execute(String line) {
        String[] head = line.split("\\s+", 2);
        String rest = head.length > 1 ? head[1].trim() : "";
        List<String> args = tokens(rest);
        switch (head[0]) {
            case "data":
                String[] parts = rest.split("\\s+", 2);
                out.println("  stored " + parts[0] + " " + Host.storeData(parts[0], parts[1]));
                break;
            case "sql":
                if (rest.toLowerCase().startsWith("select")) {
                    for (Map<String, Object> row : Store.get().rows(rest)) {
                        out.println("  " + row);
                    }
                } else {
                    out.println("  " + Store.get().execute(rest) + " rows");
                }
                break;
            case "user":
                RequestContext.get().setUserId(rest);
                break;
            case "open":
                host.open(args.get(0), args.size() > 1 ? args.get(1) : null);
                break;
            case "list":
                host.list(args.get(0));
                break;
            case "set":
                Object value = "null".equals(args.get(1)) ? null : args.get(1);
                host.set(args.get(0), value, args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                break;
            case "click":
                host.click(args.get(0), args.size() > 1 ? args.get(1) : null);
                break;
            case "op":
                host.top().invokeOperation(args.get(0));
                break;
            case "select":
                host.select(args);
                break;
            case "answer":
                host.answer(args.get(0));
                break;
            case "f7":
                host.f7(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : -1);
                break;
            case "return":
                host.returnData(rest.isEmpty() ? null : JSON.parse(rest));
                break;
            case "close":
                host.top().close();
                break;
            case "show":
                out.print(host.show());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + head[0]);
        }
    }

    /** Splits on spaces; double quotes keep a value with spaces together. */
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    any = false;
                }
            } else {
                current.append(c);
                any = true;
            }
        }
        if (any) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
