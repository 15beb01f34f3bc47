/*
 * Line-based TCP client for a server that ends every reply with an end marker. Connect opens the
 * socket on a background thread, waits for a greeting carrying the marker, then notifies
 * registered listeners. SendMessage queues a command with its callback and starts a thread that,
 * holding a lock on the class, drains the queue in insertion order: it writes each command, reads
 * until the marker and hands the text before it to the callback. A missing marker or write error
 * fails the callback and tears the connection down, after which remaining queued items fail
 * without being sent. The nested Commands class builds the command strings and parses status
 * lines.
 */
package com.telvovik.sfdcmobile.SFDC;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class Client {
    private Socket socket;
    private OutputStream outStream;
    private InputStream inStream;
    private BufferedReader reader;
    /**
     * Marker that ends every server reply; only the text before it reaches the callbacks.
     */
    private static String outputDelimiter = "[END]";
    /**
     * Appended to every outgoing command.
     */
    private static String inputDelimiter = "\r\n";
    private static String lineTerminator = "\r\n";
    /**
     * Shared by every Client instance; used first-in first-out, since sendQueue takes index 0.
     */
    public static Stack<MessageFormat> messageQueue = new Stack<MessageFormat>();
    /**
     * Checked and set only inside the lock on Client.class, around a full drain of the queue.
     */
    private static boolean queueBusy = false;

    /**
     * Listeners are called on whichever thread raises the event: the connect thread, a queue
     * thread or the caller of Disconnect.
     */
    private ArrayList<SFDCConnectionListener> listeners = new ArrayList<SFDCConnectionListener>();

    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    public interface ResponseInterface {
        void onResponse(String response);

        void onFail();
    }

    public interface SFDCConnectionListener {
        void onSFDCConnectionSuccess();

        void onSFDCConnectionFail(Exception e);

        void SFDCConnected();

        void SFDCLostConnection();

        void SFDCDisconnected();
    }

    public void registerSFDCListener(SFDCConnectionListener listener) {
        listeners.add(listener);
    }

    public void unregisterSFDCListener(SFDCConnectionListener listener) {
        listeners.remove(listener);
    }
    //Connection functions
    public void Connect(final String host, final int port) {
        // Calling again while connected does nothing.
        if (connected) return;
        Thread main = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress(host, port);
                    int timeoutMs = 5000;
                    // Gives up after five seconds with an exception, which reaches the failure
                    // branch below.
                    socket.connect(socketAddress, timeoutMs);
                    outStream = socket.getOutputStream();
                    inStream = socket.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inStream)); //Main reader
                    // The server must first send a greeting ending with the marker; otherwise an
                    // exception is thrown and listeners get onSFDCConnectionFail.
                    if (!readResponse().contains(outputDelimiter)) // Welcome message from server
                        throw new IOException("Messaggio di benvenuto non ricevuto");
                    // Set before any listener runs, so listeners can already queue messages.
                    connected = true;

                    //Notify all listeners about the event
                    for (SFDCConnectionListener listener : listeners) {
                        // All listeners receive SFDCConnected before any receives
                        // onSFDCConnectionSuccess, both on this background thread.
                        listener.SFDCConnected();
                    }
                    for (SFDCConnectionListener listener : listeners) {
                        listener.onSFDCConnectionSuccess();
                    }
                } catch (IOException e) {
                    for (SFDCConnectionListener listener : listeners) {
                        listener.onSFDCConnectionFail(e);
                    }
                }
            }
        });
        main.start();
    }

    public void Disconnect() {
        if (!connected) return;
        try {
            // A failure while closing is swallowed so the state is still reset and listeners still
            // notified.
            socket.close();
        } catch (IOException e) {
        }

        connected = false;

        //Notify all listeners about the event
        for (SFDCConnectionListener listener : listeners) {
            listener.SFDCDisconnected();
        }
    }

    private void LostConnection() {
        //Notify all listeners about the event
        for (SFDCConnectionListener listener : listeners) {
            // Listeners hear of the loss before Disconnect closes the socket and sends
            // SFDCDisconnected.
            listener.SFDCLostConnection();
        }
        Disconnect();
    }

    // Reads until the response delimiter arrives or the stream ends
    private String readResponse() {
        // Chunks of up to 4096 chars are appended and the whole buffer is rechecked after each
        // read, so a marker split across reads is still found. Example: reads "OK\r\nda" then
        // "ta[END]" give "OK\r\ndata[END]". On end of stream or a read error whatever arrived is
        // returned, possibly without the marker, which callers treat as failure.
        StringWriter sw = new StringWriter();
        char[] chars = new char[4096];
        String response = "";
        int charsRead = 0;
        try {
            while (!response.contains(outputDelimiter)) {
                charsRead = reader.read(chars);
                if (charsRead == -1) break;
                sw.write(chars, 0, charsRead);
                response = sw.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    private void sendQueue() {
        // Each item is handled and then sendQueue calls itself, so the queue empties one message
        // at a time in the order added.
        if (messageQueue.size() > 0) {
            MessageFormat current = messageQueue.remove(0);
            // Once disconnected, each remaining item gets onFail and is dropped without being
            // written.
            if (!isConnected()) {
                current.response.onFail();
                sendQueue();
                return;
            }
            try {
                // The command is terminated with CRLF and encoded with the platform default
                // charset.
                outStream.write((current.message + inputDelimiter).getBytes());
                String finalMessage = readResponse();
                if (finalMessage.contains(outputDelimiter)) {
                    // Only the text before the first marker is passed on; anything after it is
                    // dropped. Example: "OK\r\n42[END]" gives "OK\r\n42".
                    String responseStr = finalMessage.substring(0, finalMessage.indexOf(outputDelimiter));
                    current.response.onResponse(responseStr);
                } else {
                    //Error need reconnect
                    current.response.onFail();
                    LostConnection();
                }
            } catch (IOException e) {
                e.printStackTrace();
                //Error need reconnect
                current.response.onFail();
                LostConnection();
            }
            sendQueue();
        }
    }

    public void SendMessage(String sendMessage, final ResponseInterface response) {
        final MessageFormat format = new MessageFormat(sendMessage, response);
        messageQueue.add(format);
        // Each call starts its own thread; threads take the class lock in turn, so one drains
        // while others wait, and a waiting thread may find its message already sent and the queue
        // empty.
        Thread queueManage = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (Client.class) {
                    if (!queueBusy) {
                        queueBusy = true;
                        sendQueue();
                        queueBusy = false;
                    }
                }
            }
        });
        queueManage.start();
    }

    public static String FormatDate(Date date) {
        // Produces day-month-year with 24-hour time in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

    public static boolean hasResponseCode(String response, Commands.Status status) {
        // Status texts include their CRLF, so "OK\r\n..." matches OK while "OKAY" does not.
        return response.startsWith(status.toString());
    }

    public static String getResponse(String response) {
        // Drops the status line and trims: "OK\r\n 42 \r\n" gives "42". With no CRLF, indexOf
        // gives -1, so the substring starts at index 1 and only the first character is cut.
        return response.substring(response.indexOf(lineTerminator) + lineTerminator.length()).trim();
    }

    public class MessageFormat {
        public String message;
        public ResponseInterface response;

        public MessageFormat(String message, ResponseInterface response) {
            this.message = message;
            this.response = response;
        }
    }

    public static class Commands {
        public enum Status {
            OK("OK\r\n"), NO_TOK("NOTOK\r\n"), FAIL("FAIL\r\n"), WARNING("WARNING\r\n");
            private final String text;

            Status(String text) {
                this.text = text;
            }

            @Override
            public String toString() {
                return text;
            }
        }

        /**
         * Example: host "T1" and no date give "config T1"; with a date the formatted date follows
         * after a space.
         */
        public static String getConfig(String hostName, Date dateIni) {
            String command = "config " + hostName;
            if (dateIni != null)
                command += " " + Client.FormatDate(dateIni);
            return command;
        }

        public static String getKeepAlive() {
            return "keepalive";
        }

        public static String getStartFunction(Function f) {
            return "start " + f.getFormattedId();
        }

        public static String getList(Step step) {
            return "list2 " + step.field + " * " + step.size;
        }

        public static String getValidation(Step step, String value) {
            //Get the validations input
            List<String> validations = new ArrayList<String>();
            // Only remote validations that have a command contribute; they are joined with commas,
            // or the word none is sent when there are none. Example: commands a and b give
            // "validate a,b" followed by the function id, field and value.
            for (Step.ValidationRemote rem : step.validationsRemote)
                if (rem.hasCommand()) validations.add(rem.getCommand());
            String strValidations = "";
            if (!validations.isEmpty()) {
                strValidations += validations.remove(0);
                for (String val : validations) strValidations += "," + val;
            } else strValidations = "none";
            //Create the command and return it to the Activity
            return "validate " + strValidations + " "
                    + step.getFunction().getFormattedId() + " " + step.field + " " + value;
        }

        public static String getLogin(String username, String password) {
            // Each credential is wrapped in double quotes as its own argument.
            return "logon \"" + username + "\" \"" + password + "\"";
        }

        public static String getTime() {
            return "time";
        }

        private static List<String> generateTransactionByStep(Function function, Step step, List<String> lastTransactions) {
            List<String> transactions = new LinkedList<String>();
            // A looping step multiplies the transactions, appending every value to every prefix
            // with values as the outer loop. Example: prefixes P1, P2 and values x, y give P1x,
            // P2x, P1y, P2y; any other step appends its single value to each prefix.
            if (step.hasLocalValidation(Step.ValidationLocal.Loop)) {
                List<String> values = step.getTransactionValues();
                for (String transactionValue : values) {
                    for (String transaction : lastTransactions) {
                        transactions.add(transaction + transactionValue);
                    }
                }
            } else {
                for (String transaction : lastTransactions) {
                    transactions.add(transaction + step.getTransactionValue());
                }
            }
            return transactions;
        }

        public static List<String> getTransactions(Function function, String terminalID, Date date, boolean needGps, Location location) {
            List<String> transactions = new LinkedList<String>();
            String transaction = "transaction " + terminalID + " " + function.getFormattedId() + " ";
            // Timestamp runs from two-digit year to seconds with no separators.
            transaction += new SimpleDateFormat("yyMMddHHmmss").format(date) + " ";
            // Each coordinate is formatted with ten decimals in US locale and cut to its first ten
            // characters, written back to back, e.g. 45.1234567891 becomes "45.1234567". Without a
            // fix a fixed run of spaces is written instead, and without needGps nothing.
            if (needGps && location != null)
                transaction += String.format(Locale.US, "%.10f", location.getLatitude()).substring(0, 10) + String.format(Locale.US, "%.10f", location.getLongitude()).substring(0, 10) + " ";
            else if (needGps && location == null)
                transaction += "                     ";
            transactions.add(transaction);

            // Steps are taken in the map's insertion order, each extending every transaction built
            // so far, so the result is the header combined with the cross product of all looping
            // steps' values.
            for (Map.Entry<String, Step> step : function.steps.entrySet()) {
                transactions = new LinkedList<String>(generateTransactionByStep(function, step.getValue(), transactions));
            }
            return transactions;
        }

        public static String getTerminalID(String clientName) {
            return "terminal " + clientName;
        }
    }
}
