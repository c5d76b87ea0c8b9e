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
        Reader reader = args.length > 0 && args[0] != null && !args[0].isEmpty()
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
            case "list":
            case "child":
                openForm(head[0], rest);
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
            case "node":
                host.node(args.get(0), args.size() > 1 ? args.get(1) : null);
                break;
            case "check":
                host.check(args.get(0), args.size() > 1 ? args.get(1) : null);
                break;
            case "custom":
                host.custom(args.get(0), args.get(1), args.size() > 2 ? rest.split("\\s+", 3)[2] : null);
                break;
            case "search":
                host.search(args.get(0), args.size() > 1 ? args.get(1) : null);
                break;
            case "upload":
                host.upload(args.get(0), args.get(1));
                break;
            case "wait":
                host.waitBackground();
                break;
            case "import":
                BatchImport.run(args.get(0), args.get(1), out);
                break;
            case "show":
                out.print(host.show());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + head[0]);
        }
    }

    /**
     * open/list a form, with its custom parameters as a trailing JSON object; "child open|list ..." opens it from
     * the form on top, as a panel or a plug-in would, so that the parent chain is set.
     */
    private void openForm(String command, String rest) {
        boolean child = "child".equals(command);
        String line = child ? rest.split("\\s+", 2)[1] : rest;
        String kind = child ? rest.split("\\s+", 2)[0] : command;
        int brace = line.indexOf('{');
        Map<String, Object> params = brace < 0 ? Map.of() : JSON.parseObject(line.substring(brace));
        List<String> args = tokens(brace < 0 ? line : line.substring(0, brace));
        kd.bos.form.FormShowParameter parameter;
        if ("list".equals(kind)) {
            kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(args.get(0));
            parameter = list;
        } else {
            kd.bos.bill.BillShowParameter bill = "base".equals(Meta.formType(args.get(0)))
                ? new kd.bos.base.BaseShowParameter() : new kd.bos.bill.BillShowParameter();
            bill.setFormId(args.get(0));
            bill.setPkId(args.size() > 1 ? args.get(1) : null);
            bill.setStatus(args.size() > 1 ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW);
            parameter = bill;
        }
        parameter.setCustomParams(params);
        if (child) {
            host.top().showForm(parameter);
        } else {
            host.open(parameter, null);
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
