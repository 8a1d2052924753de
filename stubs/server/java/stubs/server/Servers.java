// Stand-in launcher for the app's API and chat servers: both in one process on loopback ports.
package stubs.server;

public class Servers {
    public final State state;
    public final ChatServer chat;
    public final ApiServer api;

    public Servers(int apiPort, int chatPort) throws Exception {
        state = new State();
        chat = new ChatServer(state, chatPort);
        api = new ApiServer(state, apiPort);
        api.chat = chat;
        api.setChat("127.0.0.1", chat.port());
        chat.start();
        api.start();
    }

    public static Servers startAll() {
        try {
            return new Servers(0, 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String lookupHost() {
        return "127.0.0.1:" + api.port();
    }

    public void stop() {
        api.stop();
        chat.stop();
    }

    public static void main(String[] args) throws Exception {
        Servers s = new Servers(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("lookup.host=" + s.lookupHost() + " (" + s.api.url() + "/domain.php, chat port " + s.chat.port() + ")");
        Thread.currentThread().join();
    }
}
