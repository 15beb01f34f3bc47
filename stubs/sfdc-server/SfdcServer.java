/*
 * Stand-in for the SFDC server, which cannot be had here. It speaks the terminal's text protocol
 * over TCP on 127.0.0.1 and answers from the files of a data folder: config.ini (the terminal's
 * configuration), terminals.txt (clientName=ID), users.txt (user|password|badge),
 * lists/<field>.txt (a caption line, then key|description|{color=#RRGGBB} lines); transactions
 * are appended to transactions.log. One thread per client, so several terminals can connect.
 *
 * Run: java stubs/sfdc-server/SfdcServer.java 2323 stubs/sfdc-server/data
 */
package sfdcserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SfdcServer {
    private static final String END = "[END]";
    private static final Pattern LOGON = Pattern.compile("logon \"(.*)\" \"(.*)\"");

    private final ServerSocket serverSocket;
    private final File data;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    public SfdcServer(int port, File data) throws IOException {
        this.data = data;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "sfdc-accept").start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
        File data = new File(args.length > 1 ? args[1] : "stubs/sfdc-server/data");
        SfdcServer server = new SfdcServer(port, data);
        System.out.println("SFDC stand-in on 127.0.0.1:" + server.getPort() + ", data " + data.getAbsolutePath());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every client connection. */
    public void stop() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (Socket s : clients) s.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "sfdc-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            write(out, "SFDC stand-in server\r\n" + END);
            String line;
            while ((line = in.readLine()) != null) {
                write(out, answer(line) + END);
            }
        } catch (IOException e) {
            // client gone
        } finally {
            clients.remove(socket);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String ok(String body) {
        return "OK\r\n" + body;
    }

    private static String fail(String message) {
        return "FAIL\r\n" + message;
    }

    String answer(String line) throws IOException {
        String[] p = line.split(" ", 5);
        switch (p[0]) {
            case "config":
                File config = new File(data, "config.ini");
                return config.exists() ? ok(read(config)) : fail("Configurazione mancante");
            case "terminal":
                String client = line.substring(p[0].length()).trim();
                for (String t : lines(new File(data, "terminals.txt"))) {
                    int i = t.indexOf('=');
                    if (i > 0 && t.substring(0, i).trim().equals(client)) return ok(t.substring(i + 1).trim());
                }
                return fail("Terminale sconosciuto: " + client);
            case "time":
                return "TIME " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "\r\n";
            case "keepalive":
                return ok("");
            case "start":
                String fid = line.substring(p[0].length()).trim();
                return functions().contains(fid) ? ok("") : fail("Funzione sconosciuta: " + fid);
            case "list2":
                if (p.length < 2) return fail("Campo mancante");
                File list = new File(data, "lists/" + p[1] + ".txt");
                return list.exists() ? ok(read(list)) : fail("Lista inesistente: " + p[1]);
            case "validate":
                if (p.length < 5) return fail("Richiesta di validazione incompleta");
                if (p[1].equals("none")) return ok("");
                for (String row : listRows(p[3])) {
                    String[] cols = row.split("\\|");
                    if (cols[0].equals(p[4].trim())) return ok(cols.length > 1 ? cols[1] : "");
                }
                return fail("Valore " + p[4].trim() + " non valido per " + p[3]);
            case "logon":
                Matcher m = LOGON.matcher(line);
                if (m.matches()) {
                    for (String u : lines(new File(data, "users.txt"))) {
                        String[] cols = u.split("\\|");
                        if (cols.length > 2 && cols[0].equals(m.group(1)) && cols[1].equals(m.group(2))) return ok(cols[2]);
                    }
                }
                return fail("Utente o password errati");
            case "transaction":
                String[] t = line.split(" ");
                if (t.length < 5 || !t[3].matches("\\d{12}")) return fail("Transazione non valida");
                if (!functions().contains(t[2])) return fail("Funzione sconosciuta: " + t[2]);
                synchronized (this) {
                    Files.write(new File(data, "transactions.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                return ok("");
            default:
                return fail("Comando sconosciuto: " + p[0]);
        }
    }

    /** The function IDs that config.ini's [funzioni] section names. */
    private List<String> functions() throws IOException {
        List<String> ids = new ArrayList<String>();
        boolean inSection = false;
        for (String l : lines(new File(data, "config.ini"))) {
            if (l.startsWith("[")) inSection = l.equals("[funzioni]");
            else if (inSection && l.indexOf('=') > 0) ids.add(l.substring(0, l.indexOf('=')).trim());
        }
        return ids;
    }

    /** The value rows of a list file, without its caption line; none when there is no such list. */
    private List<String> listRows(String field) throws IOException {
        List<String> rows = lines(new File(data, "lists/" + field + ".txt"));
        return rows.isEmpty() ? rows : rows.subList(1, rows.size());
    }

    private static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<String>();
        if (!file.exists()) return result;
        for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!l.trim().isEmpty()) result.add(l.trim());
        }
        return result;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }
}
